package com.seltaren.android.gotomeeting;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resources that aapt builds reach the program: RoboGuice finds its module there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {
    @Test
    public void roboGuiceModuleIsRegistered() {
        assertArrayEquals(new String[] {"com.seltaren.universal.external.roboguice.modules.services.G2MBaseRoboModule"},
                RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.roboguice_modules));
    }
}
