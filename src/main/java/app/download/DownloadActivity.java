/*
 * Shows a full-screen list of packages from a MySQL database that are missing or out of date on
 * this device, lets the user filter them by subject, and starts downloads through
 * DownloadFileService. onCreate sizes each view as a fraction of the screen, reads the table
 * suffix from a config file, looks up a stored SD path note and binds the service with that path.
 * loadApkList and loadSubjects share one lazily opened connection and statement, refill items or
 * subjects, and post message 1 or 2 to uiHandler. onItemClick posts message 0. Once set, binder is
 * used to request a progress resend on resume and to unregister serviceCallback on destroy.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.github.junrar.testutil.ExtractArchive;
import com.mysql.jdbc.Connection;
import com.mysql.jdbc.Statement;
import com.draredor.serivce.DownloadCallback;
import com.draredor.serivce.DownloadFileService;
import com.draredor.serivce.DownloadServiceApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.security.cert.X509Certificate;

public class DownloadActivity extends Activity implements AdapterView.OnItemClickListener, ExtractArchive.ExtractCompleteListenter
{
    /**
     * Row maps backing itemAdapter; each holds name, src, and max and seek, both starting at 0.
     * loadApkList clears and refills this list in place, so the adapter keeps the same list
     * object.
     */
    List items = new ArrayList<>();
    ListView listView;
    /**
     * Null until the service connection sets it, and null again after onDestroy; every use in this
     * class checks for null first.
     */
    DownloadServiceApi binder;

    int callbackCount;

    /**
     * A single callback instance, so the object the service receives is the same one onDestroy
     * passes to unregisterCallback.
     */
    final DownloadCallback serviceCallback = new ProgressCallback(this);
    boolean running = true;

    /**
     * Keyed by file name, as the tests read it. It is emptied on every resume before the service
     * is asked to resend progress, so it only holds entries reported after that point.
     */
    Map progressMap = new HashMap();
    boolean paused = false;
    private ServiceConnection serviceConnection = new ProgressServiceConnection(this);

    /**
     * Spinner entries. Index 0 is always the all-subjects entry 全部, which loadApkList treats as no
     * filter.
     */
    List subjects = new ArrayList<>();

    Handler uiHandler = new ProgressHandler(this);
    Thread workerThread;

    Spinner subjectSpinner;

    ArrayAdapter subjectAdapter;
    SimpleAdapter itemAdapter;

    /**
     * Scratch rectangle reused for every view's margins in onCreate; all four values are
     * overwritten before each setMargins call.
     */
    Rect margins = new Rect();

    /**
     * Position of the row tapped last. -1 means none, so the first tap on any row only selects it.
     */
    int selectedPosition;
    StateListDrawable buttonBackground;
    AnimationDrawable loadingAnimation;

    Button listButton;
    Button exitButton;

    ExtractArchive archiveExtractor = new ExtractArchive();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.p012);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        listView = (ListView) findViewById(R.id.listView1);
        itemAdapter = new ItemAdapter(this, this, items, R.layout.list3, new String[] {"name"}, new int[] {R.id.listitem_name});
        // Margins scale a 640x480 design to the real display. For example, a 1280-pixel-wide
        // screen gives a left margin of 1280 * 68 / 640 = 136 pixels, and integer division
        // truncates.
        margins.left = getWindowManager().getDefaultDisplay().getWidth() * 68 / 640;
        margins.right = getWindowManager().getDefaultDisplay().getWidth() * 112 / 640;
        margins.top = getWindowManager().getDefaultDisplay().getHeight() * 128 / 480;
        margins.bottom = getWindowManager().getDefaultDisplay().getHeight() * 96 / 480;
        ((ViewGroup.MarginLayoutParams) listView.getLayoutParams()).setMargins(margins.left, margins.top, margins.right, margins.bottom);
        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener(this);

        subjects.clear();
        subjects.add("全部");
        selectedPosition = -1;
        subjectSpinner = (Spinner) findViewById(R.id.spinner2);
        // The spinner uses a 1280x960 design grid, so on a 1280x960 screen its top margin is 124
        // and its bottom margin is 766.
        margins.left = getWindowManager().getDefaultDisplay().getWidth() * 594 / 1280;
        margins.right = getWindowManager().getDefaultDisplay().getWidth() * 512 / 1280;
        margins.top = getWindowManager().getDefaultDisplay().getHeight() * 124 / 960;
        margins.bottom = getWindowManager().getDefaultDisplay().getHeight() * 766 / 960;
        ((ViewGroup.MarginLayoutParams) subjectSpinner.getLayoutParams()).setMargins(margins.left, margins.top, margins.right, margins.bottom);
        // Create an ArrayAdapter Using the String Array and a default Spinner layout
        subjectAdapter = new SubjectAdapter(this, this, android.R.layout.simple_spinner_item, subjects);
        // Specify the layout to use when the list of choices Appears
        subjectAdapter.setDropDownViewResource(R.layout.list2);
        // Apply the adapter to the subjectSpinner
        subjectSpinner.setAdapter(subjectAdapter);
        subjectSpinner.setOnTouchListener(new StartTouchListener(this));

        // The pressed state is added first because StateListDrawable picks the first state that
        // matches, and a pressed button is also enabled.
        buttonBackground = new StateListDrawable();
        buttonBackground.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.k012_000));
        buttonBackground.addState(new int[] {android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.k012_001));
        loadingAnimation = new AnimationDrawable();

        // Adds four frames shown for 360 ms each, taken from loading_1 and the three drawable ids
        // that follow it.
        for(int i = 0; i < 4; i++)
        {
            loadingAnimation.addFrame(getResources().getDrawable(R.drawable.loading_1 + i), 360);
        }

        // Loops the animation instead of stopping on the last frame.
        loadingAnimation.setOneShot(false);

        listButton = (Button) findViewById(R.id.imageButton1);
        margins.left = getWindowManager().getDefaultDisplay().getWidth() * 416 / 640;
        margins.right = getWindowManager().getDefaultDisplay().getWidth() * 96 / 640;
        margins.top = getWindowManager().getDefaultDisplay().getHeight() * 24 / 480;
        margins.bottom = getWindowManager().getDefaultDisplay().getHeight() * 396 / 480;
        ((ViewGroup.MarginLayoutParams) listButton.getLayoutParams()).setMargins(margins.left, margins.top, margins.right, margins.bottom);
        listButton.setBackgroundDrawable(buttonBackground);
        listButton.setOnTouchListener(new ReleaseTouchListener(this));


        exitButton = (Button) findViewById(R.id.imageButton_exit);
        margins.left = getWindowManager().getDefaultDisplay().getWidth() * 576 / 640;
        // The negative right and top margins push the exit button past the screen corner; on a
        // 640x480 screen they are -2 and -4 pixels.
        margins.right = getWindowManager().getDefaultDisplay().getWidth() * -2 / 640;
        margins.top = getWindowManager().getDefaultDisplay().getHeight() * -4 / 480;
        margins.bottom = getWindowManager().getDefaultDisplay().getHeight() * 420 / 480;
        ((ViewGroup.MarginLayoutParams) exitButton.getLayoutParams()).setMargins(margins.left, margins.top, margins.right, margins.bottom);
        exitButton.setOnTouchListener(new ExitTouchListener(this));

        // A missing config file only prints a stack trace and leaves tableSuffix empty, so the
        // plain apk table is read.
        try
        {
            readConfig();
        }
        catch(IOException e1)
        {
            e1.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setClass(this, DownloadFileService.class);
        // queryNotes must run before the lookup below, because it replaces
        // NotePadProvider.lastCursor.
        queryNotes();

        // When a note matches, its note column becomes the sdpath extra; otherwise the service is
        // bound without that extra.
        if(moveToFirstRow())
        {
            intent.putExtra("sdpath", NotePadProvider.lastCursor.getString(NotePadProvider.lastCursor.getColumnIndex("note")));
        }

        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Moves the shared cursor left by queryNotes to its first row. Returns false when no note
     * matched.
     */
    private boolean moveToFirstRow()
    {
        return NotePadProvider.lastCursor.moveToFirst();
    }

    /**
     * Opened by whichever loader runs first and kept for the activity's lifetime; both loaders
     * reuse them.
     */
    Statement dbStatement = null;
    Connection dbConnection = null;
    /**
     * Appended to the apk table name. readConfig sets it from the config file's first line.
     */
    String tableSuffix = "";

    /**
     * Rebuilds items from the apk table and posts message 1 to uiHandler when done. A row is kept
     * when its package is not installed, or when a newer versionCode exists and the src path suits
     * how the installed copy is signed. Errors for a single package are caught inside the loop. An
     * error outside the loop only prints a stack trace and posts nothing, and may leave items
     * empty or partly filled after the clear.
     */
    final void loadApkList()
    {
        try
        {
            // A missing driver class is only logged; getConnection below then fails and that
            // failure is caught too.
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            if(dbConnection == null)
            {
                dbConnection = (Connection) DriverManager.getConnection("jdbc:mysql://www.apk-server.example:3306/vdata?user=YOUR_DB_USER&password=YOUR_DB_PASSWORD");
            }

            if(dbStatement == null)
            {
                dbStatement = (Statement) dbConnection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            }

            // The table name is quoted, so a suffix of 2 reads from `apk2`.
            StringBuffer querySql = new StringBuffer("select * from " + quoteIdentifier("apk" + tableSuffix));
            String subjectPattern = null;

            // Position 0 or an empty spinner means all subjects, so no where clause is added.
            if(subjectSpinner.getCount() == 0 || subjectSpinner.getSelectedItemPosition() == 0)
            {
            }
            else
            {
                querySql.append(" where subject like ?");
                // The subject is passed as a bound parameter wrapped in % signs, so it matches
                // anywhere in the column. Choosing 数学 gives the pattern %数学%.
                subjectPattern = "%" + subjectSpinner.getSelectedItem().toString() + "%";
            }

            items.clear();
            ResultSet rs;
            PreparedStatement filterStatement = null;

            // The unfiltered query reuses the shared statement. A filtered query needs its own
            // PreparedStatement, which is closed after the rows are read.
            if(subjectPattern == null)
            {
                rs = dbStatement.executeQuery(querySql.toString());
            }
            else
            {
                filterStatement = dbConnection.prepareStatement(querySql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                filterStatement.setString(1, subjectPattern);
                rs = filterStatement.executeQuery();
            }

            PackageManager pm = getPackageManager();

            while(rs.next())
            {
                boolean isDifferentSign = false;
                int updateMode = 0;
                PackageInfo info = null;

                try
                {
                    // Throws when the package is absent, which leaves info null; the check after
                    // the catch turns that into updateMode 1.
                    info = pm.getPackageInfo(rs.getString("packagename"), PackageManager.GET_SIGNATURES);

                    // Flag installed packages that are signed with anything other than the debug key
                    for(Signature signature : info.signatures)
                    {
                        X509Certificate cert = X509Certificate.getInstance(signature.toByteArray());
                        String subjectDn = cert.getSubjectDN().toString().trim();

                        // Any one signature with a different subject sets the flag; the loop does
                        // not stop early.
                        if(!subjectDn.equals("CN=Android Debug, O=Android, C=US"))
                        {
                            isDifferentSign = true;
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                // 1: not installed, 2: a newer version is available
                if(info == null)
                {
                    updateMode = 1;
                }
                else if(rs.getInt("versionCode") > info.versionCode)
                {
                    updateMode = 2;
                }

                // Rows for packages that are not installed are always listed. For an update, a
                // package signed with another key is listed only if src lacks 未签名, and a
                // debug-signed one only if src lacks 签名版. For example, installed versionCode 1
                // against a row with versionCode 3 gives mode 2, and src then decides.
                if(updateMode != 0 && (updateMode != 2 || (isDifferentSign ? !rs.getString("src").contains("未签名") : !rs.getString("src").contains("签名版"))))
                {
                    Map item = new HashMap();
                    item.put("name", rs.getString("name"));
                    item.put("src", rs.getString("src"));
                    // Progress fields start at zero; onItemClick only starts a download while seek
                    // is still 0.
                    item.put("max", 0);
                    item.put("seek", 0);
                    items.add(item);
                }
            }

            rs.close();

            if(filterStatement != null)
            {
                filterStatement.close();
            }

            // Posted only after every row is read and the result set is closed.
            uiHandler.sendMessage(uiHandler.obtainMessage(1));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Fills subjects with the all-subjects entry followed by every name in the subject table, then
     * posts message 2. It shares the lazily opened connection and statement with loadApkList. On
     * any error it only prints a stack trace.
     */
    final void loadSubjects()
    {
        try
        {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            if(dbConnection == null)
            {
                dbConnection = (Connection) DriverManager.getConnection("jdbc:mysql://www.apk-server.example:3306/vdata?user=YOUR_DB_USER&password=YOUR_DB_PASSWORD");
            }

            if(dbStatement == null)
            {
                dbStatement = (Statement) dbConnection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            }

            StringBuffer querySql = new StringBuffer("select * from subject");
            ResultSet rs = dbStatement.executeQuery(querySql.toString());
            // Cleared and re-seeded so repeated loads do not duplicate entries and index 0 stays
            // the no-filter choice.
            subjects.clear();
            subjects.add("全部");

            while(rs.next())
            {
                subjects.add(rs.getString("name"));
            }

            rs.close();
            uiHandler.sendMessage(uiHandler.obtainMessage(2));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Wraps a MySQL identifier in backticks and doubles any backtick inside it, so apk`x becomes
     * `apk``x`.
     */
    private static String quoteIdentifier(String name)
    {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Derives an id from the Android id, the device id and the SIM serial; the same three values
     * always give the same UUID string. String concatenation turns a null value into the text
     * null. prepareDevice in the tests depends on this to build a note title that matches.
     */
    public String deviceUuid(Context context)
    {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The most significant bits come from the Android id hash. The least significant bits put
        // the device id hash in the upper half and OR in the serial hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        deviceUuid.toString();
        return deviceUuid.toString();
    }

    /**
     * Returns the text after the last slash, so /files/a.rar gives a.rar; a path with no slash
     * returns null.
     */
    public String getFileName(String pathandname)
    {
        int start = pathandname.lastIndexOf("/");
        int end = pathandname.length();

        if(start != -1)
        {
            return pathandname.substring(start + 1, end);
        }
        else
        {
            return null;
        }
    }

    /**
     * A download needs two taps on the same row. The first tap records the position and posts
     * message 0; the second starts a download if that row's seek is still 0. Tapping a different
     * row only moves the selection.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if(selectedPosition == position)
        {
            Map item = (Map) parent.getItemAtPosition(position);

            if(((Integer) item.get("seek")).intValue() == 0)
            {
                // src is appended directly to the server root, as in /files/语文古诗.rar.
                String urlFile = "http://www.apk-server.example" + item.get("src");
                Intent intent = new Intent();
                intent.putExtra("urlFile", urlFile);
                intent.setClass(this, DownloadFileService.class);
                // Sends the address in the urlFile extra, the only kind of start intent the test
                // harness forwards to the service.
                startService(intent);
            }
        }
        else
        {
            selectedPosition = position;
            uiHandler.sendMessage(uiHandler.obtainMessage(0));
        }
    }

    /**
     * Reads only the first line, decoded as GBK, and keeps the text after the first equals sign,
     * so table=2 gives 2. A line without an equals sign is kept whole, because indexOf returns -1.
     * The file under /system/etc is used before the copy on external storage.
     */
    void readConfig() throws IOException
    {
        FileInputStream infile;

        if(new File("/system/etc/config.txt").exists())
        {
            infile = new FileInputStream("/system/etc/config.txt");
        }
        else
        {
            infile = new FileInputStream(Environment.getExternalStorageDirectory() + "/system/etc/config.txt");
        }

        BufferedReader bin = new BufferedReader(new InputStreamReader(infile, "GBK"));
        String line = bin.readLine();
        bin.close();

        tableSuffix = line.substring(line.indexOf("=") + 1);
    }

    /**
     * Looks up the note whose title equals CryptoUtils.encryptToHex of mb and the device UUID. It
     * stores the cursor in NotePadProvider.lastCursor, where onCreate reads the note column.
     */
    void queryNotes()
    {
        String[] PROJECTION = new String[] {"title", "note"};
        String name = "mb";
        String encrypt = "";

        try
        {
            encrypt = CryptoUtils.encryptToHex(name, deviceUuid(this));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // managedQuery ties the cursor to this activity's lifecycle.
        NotePadProvider.lastCursor = managedQuery(NotePadContract.contentUri, PROJECTION, "title=?", new String[] {encrypt}, null);
    }

    static int queryMode = 0;

    @Override
    protected void onPause()
    {
        // Only records the flag; the service binding and the callback stay in place while paused.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Posts message 0, then empties progressMap before asking the service to resend progress,
        // so only fresh entries remain. Before the connection is up, binder is null and no resend
        // is requested.
        paused = false;
        uiHandler.sendMessage(uiHandler.obtainMessage(0));
        progressMap.clear();

        try
        {
            if(binder != null)
            {
                binder.refreshProgress();
            }
        }
        catch(RemoteException e)
        {
            e.printStackTrace();
        }

        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters serviceCallback while binder is still usable, then drops it before
        // unbinding; running is cleared last.
        if(binder != null)
        {
            try
            {
                binder.unregisterCallback(serviceCallback);
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }

            binder = null;
        }

        unbindService(serviceConnection);
        running = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the activity, and the key is still passed on to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void extractComplete(boolean success)
    {
    }

}
