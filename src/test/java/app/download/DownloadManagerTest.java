/*
 * Runs a real download from end to end. A FileServer holds back HELD, the main screen starts it
 * from row 2, and a callback registered on the service records every file name and state pair.
 * Other tests open the download manager from the notification and stop or finish the held
 * download. They also check that progress is requested again on resume, that adapter row views
 * stay in step with a scrolled list, and that closing either screen leaves no service bound.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draredor.serivce.AppStart;
import com.draredor.serivce.DownloadCallbackStub;
import com.draredor.serivce.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private static final String HELD = "/files/语文古诗.rar";

    private FileServer server;
    private DownloadManager manager;
    /**
     * Entries look like 语文古诗.rar 201; additions are synchronized on the list itself.
     */
    private final List<String> callbacks = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // The server holds back HELD, so its download keeps running until release is called.
        server = new FileServer(HELD);
    }

    @After
    public void tearDown()
    {
        server.close();
    }

    /* 开始下载(服务器先只发一半) */
    private ActivityController<? extends Activity> startHeldDownload() throws Exception
    {
        AppStart.prepareDevice("");
        ActivityController<? extends Activity> controller = AppStart.launch();
        DownloadActivity activity = (DownloadActivity) controller.get();
        activity.binder.registerCallback(new DownloadCallbackStub() {
            public void onDownloadProgress(String fileName, int state)
            {
                synchronized(callbacks)
                {
                    callbacks.add(fileName + " " + state);
                }
            }
        });
        AppStart.touch(activity.listButton, MotionEvent.ACTION_UP, 1, 1);
        activity.workerThread.join(10000);
        AppStart.runFor(50);
        // Two clicks on the same row: the first selects it and the second starts the download.
        activity.onItemClick(activity.listView, null, 2, 2);
        activity.onItemClick(activity.listView, null, 2, 2);
        // Waits up to 10 s for state 201 on the held file before returning.
        assertTrue(AppStart.runUntil(() -> callbacks.contains("语文古诗.rar 201"), 10000));
        return controller;
    }

    /* 再从通知打开下载管理 */
    private View openManagerOnHeldDownload() throws Exception
    {
        startHeldDownload();
        manager = (DownloadManager) AppStart.openNotification();
        // The manager fills its list asynchronously, so the test waits for the single row.
        assertTrue(AppStart.runUntil(() -> manager.listView.getChildCount() == 1, 10000));
        return manager.listView.getChildAt(0);
    }

    private String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void runningDownloadShowsRowAndStopCancelsIt() throws Exception
    {
        View row = openManagerOnHeldDownload();
        File partial = new File(AppStart.sdPath() + "/教学软件/系统设置/下载中心/语文古诗.rar");

        assertEquals("语文古诗.rar", text(row, R.id.fileNameTextView));
        assertTrue(text(row, R.id.progressTextView).matches("\\d+%"));
        ImageView icon = (ImageView) row.findViewById(R.id.fileTypeIconImageView);
        assertEquals(R.drawable.chinese_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(partial.exists());

        // Stop is pressed while the server still holds data back. After the release, the download
        // must end in state 203 without ever reporting 202, with the partial file deleted and the
        // row removed.
        row.findViewById(R.id.stopImageButton).performClick();
        AppStart.runFor(50);
        server.release();

        assertTrue(AppStart.runUntil(() -> callbacks.contains("语文古诗.rar 203"), 10000));
        assertFalse(callbacks.contains("语文古诗.rar 202"));
        assertFalse(partial.exists());
        assertEquals(0, manager.listView.getChildCount());
    }

    @Test
    public void mainScreenAsksForProgressAgainOnResume() throws Exception
    {
        ActivityController<? extends Activity> controller = startHeldDownload();
        DownloadActivity activity = (DownloadActivity) controller.get();
        // Lets progress arrive first, so an empty map after resume shows a real change.
        AppStart.runFor(300);

        controller.pause();
        controller.resume();
        // Resume empties the map at once; the entry comes back only after the service answers
        // refreshProgress.
        assertTrue(activity.progressMap.isEmpty());
        assertTrue(AppStart.runUntil(() -> activity.progressMap.containsKey("语文古诗.rar"), 10000));
    }

    @Test
    public void finishedDownloadShowsDone() throws Exception
    {
        openManagerOnHeldDownload();
        server.release();

        assertTrue(AppStart.runUntil(() -> callbacks.contains("语文古诗.rar 203"), 10000));
        AppStart.runFor(50);
        assertEquals(1, manager.listView.getChildCount());
        assertEquals("下载完成", text(manager.listView.getChildAt(0), R.id.downloadToastTextView));
    }

    @Test
    public void scrolledListKeepsOnlyShownRowsForStopButtons() throws Exception
    {
        manager = Robolectric.buildActivity(DownloadManager.class).setup().get();
        for(int i = 0; i < 20; i++)
            manager.handler.sendMessage(manager.handler.obtainMessage(1, 203, 0, "file" + i + ".rar"));
        AppStart.runFor(50);
        manager.listView.setSelection(15);
        for(int i = 0; i < 3; i++)
        {
            AppStart.runFor(50);
            // Progress for file15 arrives after scrolling; itemViews must then hold exactly one
            // entry per row on screen.
            manager.handler.sendMessage(manager.handler.obtainMessage(1, 50, 0, "file15.rar"));
        }
        AppStart.runFor(50);

        assertTrue(manager.listView.getFirstVisiblePosition() > 0);
        assertEquals(manager.listView.getChildCount(), manager.adapter.itemViews.size());
    }

    @Test
    public void closeCornerClosesManagerAndDestroyUnbinds() throws Exception
    {
        ActivityController<DownloadManager> controller = Robolectric.buildActivity(DownloadManager.class).setup();
        View background = controller.get().findViewById(R.id.imageView1);
        AppStart.runFor(50);

        // A touch in the middle leaves the manager open; a touch near the top-right corner at
        // (600, 40) closes it.
        AppStart.touch(background, MotionEvent.ACTION_DOWN, 320, 240);
        assertFalse(controller.get().isFinishing());
        AppStart.touch(background, MotionEvent.ACTION_DOWN, 600, 40);
        assertTrue(controller.get().isFinishing());

        controller.pause().stop().destroy();
        assertTrue(shadowOf(AppStart.app()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void exitButtonAndBackKeyCloseMainScreen() throws Exception
    {
        ActivityController<DownloadActivity> exited = Robolectric.buildActivity(DownloadActivity.class).setup();
        AppStart.touch(exited.get().exitButton, MotionEvent.ACTION_DOWN, 1, 1);
        // Pressing shows the k000_001 background without closing; only the release finishes the
        // activity.
        assertEquals(R.drawable.k000_001, shadowOf(exited.get().exitButton.getBackground()).getCreatedFromResId());
        assertFalse(exited.get().isFinishing());
        AppStart.touch(exited.get().exitButton, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(exited.get().isFinishing());

        ActivityController<DownloadActivity> backed = Robolectric.buildActivity(DownloadActivity.class).setup();
        backed.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(backed.get().isFinishing());

        AppStart.runFor(50);
        // Both screens are destroyed after finishing, and no service connection may remain.
        exited.pause().stop().destroy();
        backed.pause().stop().destroy();
        assertTrue(shadowOf(AppStart.app()).getBoundServiceConnections().isEmpty());
    }
}
