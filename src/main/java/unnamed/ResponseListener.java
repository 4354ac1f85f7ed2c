/*
 * Called on RestClient's background thread with the HttpResponse.
 */
package unnamed;

public interface ResponseListener {
	void onResponse(HttpResponse response);
}
