/*
 * Builds a charm image from a surname, a background and a crest or figure picture, shows it, then
 * saves it to storage and records it in the user history database. onCreate reads the arguments,
 * loads the typeface and database, and while omamoriCreated is false shows a spinner dialog and
 * starts run() on a new thread. run() decodes the crest bitmap from assets into kamonBmp and posts
 * message 0 to handler. The handler adds a hidden DrawingView, whose onDraw layers the background,
 * kamonBmp and the surname, and starts an AsyncTask. After three seconds the task shows the view,
 * calls saveImage() if omamoriCreated is still false, dismisses the dialog and sets
 * omamoriCreated. saveImage() snapshots the view and writes JPEG copies to app-private files and
 * to external or private storage, depending on sdcardWriteReady().
 */
package net.obdefen.myojiBakumatsu;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.HttpClients;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SengokuOmamoriCreatedFragment extends Fragment implements Runnable{
    /**
     * Stays 1 when the fragment has no arguments; otherwise picks the two-digit busho_NN asset in
     * run().
     */
    private int bushoId = 1;
    private String myojiKanji = "";
    int comeFamousId = 0;
    /**
     * Selects the background asset in onDraw by its two-digit number and is stored with each
     * history row.
     */
    private int omamoriId;
    /**
     * Only passed on to insertOmamoriHistory.
     */
    private String productId = "";
    // Non-zero for a crest charm (see SengokuOmamoriPreviewFragment)
    int kamonId = 0;
    /**
     * Used for the progress dialog text and the action bar title; onCreate replaces it when
     * kamonId is non-zero.
     */
    String omamoriName = "幕末志士御守";

    private OnFragmentInteractionListener mListener;

    private static final String ARG_PARAM1 = "bushoId";
    private static final String ARG_PARAM2 = "myojiKanji";
    private static final String ARG_PARAM3 = "omamoriId";
    private static final String ARG_PARAM4 = "comeFamousId";
    private static final String ARG_PARAM5 = "productId";

    /**
     * Guards both the loading thread in onCreate and the one-time saveImage() call, and is written
     * to the saved instance state.
     */
    private boolean omamoriCreated = false;

    View drawingView;
    /**
     * Assigned on the worker thread in run() before the handler message is sent, so the
     * DrawingView created by the handler reads the loaded bitmap; it stays null if loading failed.
     */
    Bitmap kamonBmp;
    String imgFileName;
    /**
     * Snapshot of the drawing cache, filled by saveImage() and compressed into every file it
     * writes.
     */
    Bitmap bmp;
    Typeface tKaisho;

    SqliteUserData sqliteUserData;

    private ProgressDialog progressDialog;

    public SengokuOmamoriCreatedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing int key reads as 0 and a missing string key as null, so absent entries leave
        // omamoriId, comeFamousId and kamonId at 0.
        if (getArguments() != null) {
            bushoId = getArguments().getInt(ARG_PARAM1);
            myojiKanji = getArguments().getString(ARG_PARAM2);
            omamoriId = getArguments().getInt(ARG_PARAM3);
            comeFamousId = getArguments().getInt(ARG_PARAM4);
            productId = getArguments().getString(ARG_PARAM5);
            kamonId = getArguments().getInt("kamonId");
        }
        if (kamonId != 0) omamoriName = "家紋御守";
        tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");
        // The database handle is used only later, by saveImage(), to insert the history row.
        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());

        // The dialog is shown before the thread starts and is dismissed only by the AsyncTask's
        // onPostExecute, so it covers loading, the three-second wait and the save.
        if(!omamoriCreated) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("作成中");
            progressDialog.setMessage(omamoriName + "を作成しています。\nしばらくお待ちください・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back can cancel the dialog, but the thread and the later save still run.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // The fragment itself is the Runnable, so run() executes off the main thread.
            Thread th = new Thread(this);
            th.start();
        }
        if (savedInstanceState != null) {
            omamoriCreated = savedInstanceState.getBoolean("omamoriCreated");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("omamoriCreated", omamoriCreated);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.sengoku_omamori_created, container, false);

        ImageButton selectButton = (ImageButton) v.findViewById(R.id.omamoriImageButton);
        selectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Bundle args = new Bundle();
                args.putString("myojiKanji", myojiKanji);

                // A non-zero kamonId opens KamonOmamoriSelectFragment, a subclass of
                // SengokuOmamoriSelectFragment. Only myojiKanji is passed on.
                SengokuOmamoriSelectFragment selectFragment = kamonId != 0 ? new KamonOmamoriSelectFragment() : new SengokuOmamoriSelectFragment();
                selectFragment.setArguments(args);
                fragmentTransaction.replace(R.id.container, selectFragment);
                // Added to the back stack so Back returns to this screen.
                fragmentTransaction.addToBackStack(null);

                // Commit the transaction
                fragmentTransaction.commit();

            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if(!isAdded()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            ActionBar actionBar = getActivity().getActionBar();
            // Any exception here, such as from a null action bar, is printed and the title is left
            // as it was.
            actionBar.setTitle(omamoriName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // If opening or decoding fails, the exception is printed, kamonBmp keeps its old value and
        // the message is still sent, so the screen is drawn without the crest.
        try {
            // 家紋画像
            Bitmap downloadBmp;
            SoftReference<Bitmap> tmpBmp;
            // comeFamousId 0 selects a 武将 asset named by the two-digit bushoId, e.g. bushoId 7
            // gives busho_07.png (a crest charm's kamon_NN.png by kamonId); any other value
            // selects comeFamous<id>.png.
            if(comeFamousId == 0) {
                InputStream istr = getResources().getAssets().open(kamonId != 0 ? "kamon_omamori/kamon_" + String.format("%02d", kamonId) + ".png" : "sengoku_omamori/busho_" + String.format("%02d", bushoId) + ".png");
                downloadBmp = BitmapFactory.decodeStream(istr);
                // The local downloadBmp still holds the bitmap strongly, so get() on the new
                // SoftReference returns that same bitmap.
                tmpBmp = new SoftReference<Bitmap>(downloadBmp);
                kamonBmp = tmpBmp.get();
                istr.close();
            } else {
                InputStream istr = getResources().getAssets().open("comeFamous/comeFamous" + comeFamousId + ".png");
                downloadBmp = BitmapFactory.decodeStream(istr);
                tmpBmp = new SoftReference<Bitmap>(downloadBmp);
                kamonBmp = tmpBmp.get();
                istr.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        handler.sendEmptyMessage(0);
    }

    /**
     * handleMessage ignores the message contents, and the only sender is run(), which posts
     * message 0.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {

            // Requires onCreateView to have run, because the container is looked up in the
            // fragment's view.
            LinearLayout container = (LinearLayout) getView().findViewById(R.id.linearLayout);

            drawingView = new DrawingView(getActivity());
            // INVISIBLE, unlike GONE, keeps the view measured and laid out at its onMeasure size
            // while hidden, so it has pixels for the drawing cache read later by saveImage().
            drawingView.setVisibility(View.INVISIBLE);
            container.addView(drawingView);
            drawingView.refreshDrawableState();
            drawingView.setBackgroundColor(Color.WHITE);
            drawingView.invalidate();

            // The background work is only a three-second sleep. onPostExecute then runs on the
            // main thread to reveal the view and save it.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                }
                // 非同期処理
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void body) {
                    // The fragment may have been detached during the wait; returning early skips
                    // the reveal, the save and the dialog dismissal.
                    if (getView() == null || getActivity() == null) {
                        return;
                    }
                    drawingView.setVisibility(View.VISIBLE);
                    TextView textView = (TextView) getView().findViewById(R.id.textView);
                    textView.setVisibility(View.VISIBLE);
                    if (!omamoriCreated) {
                        saveImage();
                    }
                    if(progressDialog != null &&
                            progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Set whatever saveImage() returned, so a later pass in this instance does not
                    // save again.
                    omamoriCreated = true;
                }
            };
            // The thread-pool executor lets the sleep run alongside other AsyncTasks instead of
            // waiting in the serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    };

    /**
     * Inner view that draws from the fragment's fields (omamoriId, kamonId, kamonBmp, myojiKanji,
     * tKaisho), with its size fixed by onMeasure.
     */
    public class DrawingView extends View {
        float viewDensity = 0f;
        public DrawingView (Context context) {
            super(context);
            // The cache is enabled from construction so saveImage() can read the rendered pixels.
            this.setDrawingCacheEnabled(true);
        };
        @Override
        protected void onDraw (Canvas canvas) {
            super.onDraw(canvas);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int viewWidth = metrics.widthPixels;
            // Scales a 320-unit-wide layout to the screen; a 1080-pixel-wide screen gives 3.375,
            // and every coordinate below is in units times this factor.
            viewDensity = metrics.widthPixels/320f;

            // 背景画像
            try {
                // Background asset chosen by kamonId and omamoriId; for example, kamonId 0 and
                // omamoriId 5 open sengoku_omamori/sengoku_img_05.png.
                InputStream istr = getResources().getAssets().open((kamonId != 0 ? "kamon_omamori/kamon_img_" : "sengoku_omamori/sengoku_img_") + String.format("%02d", omamoriId) + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(istr);
                SoftReference<Bitmap> tmpBmp = new SoftReference<Bitmap>(bitmap);
                Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // The background is drawn at half its pixel size in units, with the left edge at
                // the value that centres it horizontally and the right edge half the width further.
                Rect rectDst = new Rect((int)((viewWidth / viewDensity - bitmap.getWidth()/2)/2 * viewDensity), 0,
                        (int)(((viewWidth / viewDensity - bitmap.getWidth()/2)/2 + bitmap.getWidth()/2) * viewDensity), (int)(bitmap.getHeight()/2 * viewDensity));
                // For example, with viewDensity 3.375 a 640×940 background gives a left edge of 0,
                // a right edge of 1080 and a bottom of 1586 pixels.
                canvas.drawBitmap(tmpBmp.get(), rectSrc, rectDst, null);
                istr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 家紋
            try {
                // A null kamonBmp throws on getWidth(); the exception is caught and only the crest
                // is left out.
                SoftReference<Bitmap> tmpBmp = new SoftReference<Bitmap>(kamonBmp);
                Rect rectSrc = new Rect(0, 0, kamonBmp.getWidth(), kamonBmp.getHeight());
                // The crest is stretched into a 180×210-unit box centred horizontally, with its
                // top 110 units down. At 3.375 this is left 236, top 371, right 843, bottom 1080
                // pixels.
                Rect rectDst = new Rect((int)((viewWidth / viewDensity - 180)/2 * viewDensity), (int)(110*viewDensity),
                        (int)((viewWidth / viewDensity - 180)/2 * viewDensity + 180*viewDensity), (int)(110*viewDensity + 210*viewDensity));
                canvas.drawBitmap(tmpBmp.get(), rectSrc, rectDst, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 名字
            Paint p = new Paint();
            // The black set here is replaced by setColor(WHITE) three lines later, so the surname
            // is drawn in white.
            p.setARGB(0xFF, 0x00, 0x00, 0x00);
            p.setAntiAlias(true);
            p.setTypeface(tKaisho);
            p.setColor(Color.WHITE);
            // Text size drops with length: over 5 characters use 25 units, 4–5 use 50, 3 use 70,
            // and 2 or fewer use 90. The baseline is always 400 units down. The start x treats
            // each character as one text-size wide, so 2 characters on a 320-unit screen start at
            // 160 − 90 = 70 units. An empty name falls to the last branch and draws nothing.
            if(myojiKanji.length() > 5) {
                p.setTextSize(25 * viewDensity);
                canvas.drawText(myojiKanji, viewWidth/2 - 25*viewDensity*myojiKanji.length()/2, 400*viewDensity, p);
            } else if(myojiKanji.length() > 3) {
                p.setTextSize(50 * viewDensity);
                canvas.drawText(myojiKanji, viewWidth/2 - 50*viewDensity*myojiKanji.length()/2, 400*viewDensity, p);
            } else if(myojiKanji.length() > 2) {
                p.setTextSize(70 * viewDensity);
                canvas.drawText(myojiKanji, viewWidth/2 - 70*viewDensity*myojiKanji.length()/2, 400*viewDensity, p);
            } else {
                p.setTextSize(90 * viewDensity);
                canvas.drawText(myojiKanji, viewWidth/2 - 90*viewDensity*myojiKanji.length()/2, 400*viewDensity, p);
            }
        }

        @Override
        protected void onMeasure (int x, int y) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float density = metrics.widthPixels/320f;
            // Forces an exact size of the full screen width by 470 units, which is 1080×1586
            // pixels at 3.375.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)(470 * density), MeasureSpec.EXACTLY));
        }
    };

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    private Bitmap downloadImage(String imgUrl) {
        Bitmap result = null;
        try {
            HttpClient httpClient = HttpClients.createDefault();
            HttpGet method = new HttpGet();
            URI uri = new URI(imgUrl);
            method.setURI(uri);

            HttpResponse httpResponse = httpClient.execute(method);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if(statusCode < 400) {
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream istr = httpEntity.getContent();
                result = BitmapFactory.decodeStream(istr);
                istr.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only logs the scanned path; the URI is ignored.
     */
    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
        public void onScanCompleted(String path, Uri uri) {
            Log.v("OnScanCompletedListener",
                    "Scan completed: path = " + path);
        }
    };


    /**
     * Return codes of sdcardWriteReady().
     */
    private static final int SAVE_TO_SD = 0;
    private static final int SAVE_TO_LOCAL = 1;

    /**
     * Each branch snapshots the view, writes a history JPEG named yyyyMMddHHmmss.jpg to private
     * storage, inserts the history row, then writes a second copy. It returns true on success and
     * false when any step throws.
     */
    private boolean saveImage() {
        boolean saved = false;
        if(sdcardWriteReady() == SAVE_TO_SD) {
            File dstDir = new File(Environment.getExternalStorageDirectory().getPath() + "/myojiOmamori/");
            if(!dstDir.exists()) {
                // Creates the myojiOmamori folder on first use.
                dstDir.mkdir();
            }
            String imgPath = dstDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
            File tmpFile = new File(imgPath);
            // Re-reads the millisecond clock until the name is not already on disk.
            while(tmpFile.exists()) {
                imgPath = dstDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                tmpFile = new File(imgPath);
            }

            try {

                // 御守画像の作成
                drawingView.setDrawingCacheEnabled(true);
                // The copy is taken while the cache is enabled, before it is switched off below.
                bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date();
                String fileName = sdf.format(date) + ".jpg";
                // 履歴用
                FileOutputStream fileOutputStream1 = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream1);
                fileOutputStream1.close();

                // The same Date gives both the file name and the seconds-since-epoch timestamp, so
                // the row matches its file.
                sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, fileName, date.getTime() / 1000);

                drawingView.setDrawingCacheEnabled(false);
                // This runs after the snapshot, so the saved image keeps the white background and
                // only the on-screen view turns transparent.
                drawingView.setBackgroundColor(Color.TRANSPARENT);

                // SDカードへの保存
                FileOutputStream fileOutputStream = new FileOutputStream(imgPath);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                // Holds the absolute path here, but only a bare file name in the private-storage
                // branch.
                imgFileName = imgPath;

                // メディアスキャンを促す
                String[] paths = {imgPath};
                String[] mimeTypes = {"image/jpeg"};
                // Asks the media scanner to index the new JPEG so gallery apps can list it;
                // completion is only logged.
                MediaScannerConnection.scanFile(getActivity().getApplicationContext(),
                        paths,
                        mimeTypes,
                        mScanCompletedListener);
                saved = true;
            } catch (Exception e) {
                e.printStackTrace();
                saved = false;
            }
        } else if(sdcardWriteReady() == SAVE_TO_LOCAL) {
            // A millisecond-named file written in addition to the second-resolution history file.
            String fileName = System.currentTimeMillis() + ".jpg";
            try {
                drawingView.setDrawingCacheEnabled(true);
                bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date();
                String fileName1 = sdf.format(date) + ".jpg";
                // 履歴用
                FileOutputStream fileOutputStream1 = getActivity().openFileOutput(fileName1, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream1);
                fileOutputStream1.close();

                sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, fileName1, date.getTime() / 1000);

                drawingView.setDrawingCacheEnabled(false);

                // 内部ストレージへの保存
                FileOutputStream fileOutputStream = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                imgFileName = fileName;

                // メディアスキャンを促す
                String[] paths = {fileName};
                String[] mimeTypes = {"image/jpeg"};
                MediaScannerConnection.scanFile(getActivity().getApplicationContext(),
                        paths,
                        mimeTypes,
                        mScanCompletedListener);
                saved = true;
            } catch (Exception e) {
                e.printStackTrace();
                saved = false;
            }
        } else {
            saved = true;
        }


        return saved;
    }

    // SDカードが利用できるときは0をできないときは1を返す
    private int sdcardWriteReady() {
        // Only MEDIA_MOUNTED selects external storage; a read-only mount or any other state gives
        // SAVE_TO_LOCAL.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            return SAVE_TO_SD;
        } else {
            return SAVE_TO_LOCAL;
        }
    }

}
