/*
 * Checks that launching the app on a prepared device shows the spinner2 spinner with "全部"
 * selected, and that the bound service holds AppStart's SD card path.
 */
package com.draredor.serivce;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensMainScreenAndBindsServiceWithSdPathNote() throws Exception {
		AppStart.prepareDevice("");

		Spinner subjects = (Spinner) AppStart.launch().get().findViewById(R.id.spinner2);

		assertEquals("全部", subjects.getSelectedItem());
		assertEquals(AppStart.sdPath(), AppStart.service().sdPath);
	}
}
