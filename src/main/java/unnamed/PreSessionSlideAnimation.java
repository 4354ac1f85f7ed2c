package unnamed;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.seltaren.android.presentation.presession.PreSessionLayout;

/*
 * This slides the pre-session layout up and down.
 */
public class PreSessionSlideAnimation extends Animation {
	private final float slideDistanceDp = 100f;
	private int originalTop;
	private float targetOffset;
	private PreSessionLayout layout;

	/*
	 * Constructor. Sets the view/view group to be animated and the slide
	 * direction, as well as the duration of the animation (depends on the slide height)
	 */
	public PreSessionSlideAnimation(PreSessionLayout layout, SlideDirection dir, int duration)
	{
		this.layout = layout;
		
		float density = layout.getResources().getDisplayMetrics().density;
		// Converts dp to pixels; at density 2.0 this is 200 px.
		float slideDistancePx = slideDistanceDp * density;
		
		originalTop = layout.getPaddingTop();
		if (dir == SlideDirection.UP) {
			targetOffset = originalTop + slideDistancePx;
		} else if (dir == SlideDirection.DOWN) {
			targetOffset = originalTop;
		}
		
		// Duration scales with the distance travelled: at 200 px, UP from top 0 takes the full
		// duration, DOWN from top 50 takes 50/200 of it.
		setDuration((long) (Math.abs(targetOffset) / slideDistancePx * duration));
	}

	/*
	 * Apply the transformation to the animation: push the layout up or down
	 */
	@Override
	protected void applyTransformation(float percentCompleted, Transformation transformation) {
		if (percentCompleted <= 1.0f)
		{
			// Padding falls linearly; with top 0 and offset 200, halfway gives -100, pulling the
			// layout up.
			int top = originalTop - (int)(targetOffset * percentCompleted);
			layout.setPadding(0, top, 0, 0);
		}
	}

	/*
	 * Enum for the slide direction.
	 */
	public enum SlideDirection {
		UP,
		DOWN;
	}
}
