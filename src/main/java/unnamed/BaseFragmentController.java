/*
 * Session listener whose status callback does nothing.
 */
package unnamed;

public class BaseFragmentController implements SessionListener {

	@Override
	public void onSessionStatus(int status) {
	}

}
