package lu.zentabex.printresizer;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import lu.zentabex.printresizer.activities.ResizeActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsOneEmptyPage() {
		ResizeActivity activity = Robolectric.buildActivity(ResizeActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.getProject());
	}
}
