/*
 * Checks which rows the main screen lists after the list button is released. It covers packages
 * missing or out of date on the device, the table chosen by the config suffix, and the subject
 * filter. Each test writes the device config, launches the app and reads the row names from the
 * list adapter.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.draredor.serivce.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    private DownloadActivity activity;

    private void launch(String tableSuffix) throws Exception
    {
        AppStart.prepareDevice(tableSuffix);
        activity = (DownloadActivity) AppStart.launch().get();
    }

    private void install(String packageName, int versionCode)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(AppStart.app().getPackageManager()).installPackage(info);
    }

    private List<String> releaseListButton() throws Exception
    {
        // Releasing the button starts workerThread. Joining it waits for the query, and the 50 ms
        // main-loop run lets the posted message update the list.
        AppStart.touch(activity.listButton, MotionEvent.ACTION_UP, 1, 1);
        activity.workerThread.join(10000);
        AppStart.runFor(50);
        List<String> names = new ArrayList<>();
        ListAdapter rows = activity.listView.getAdapter();

        for(int i = 0; i < rows.getCount(); i++)
        {
            names.add((String) ((Map) rows.getItem(i)).get("name"));
        }

        return names;
    }

    @Test
    public void listShowsPackagesNotInstalledOrOutdated() throws Exception
    {
        install("edu.sample.english", 1);
        install("edu.sample.chinese", 5);
        launch("");

        assertEquals("[数学口算练习, 英语单词]", releaseListButton().toString());
    }

    @Test
    public void suffixInConfigPicksTable() throws Exception
    {
        launch("2");

        assertEquals("[数学几何]", releaseListButton().toString());
    }

    @Test
    public void spinnerLoadsSubjectsAndChosenSubjectFiltersList() throws Exception
    {
        launch("");
        AppStart.touch(activity.subjectSpinner, MotionEvent.ACTION_DOWN, 1, 1);
        activity.workerThread.join(10000);
        AppStart.runFor(50);

        // Touching the spinner loads the subjects with the all-subjects entry first. Selecting
        // index 2 picks 英语, which narrows the list to one row.
        assertEquals("[全部, 数学, 英语, 语文]", activity.subjects.toString());
        assertEquals(4, activity.subjectSpinner.getCount());
        activity.subjectSpinner.setSelection(2);
        assertEquals("[英语单词]", releaseListButton().toString());
    }
}
