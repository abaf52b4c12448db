/*
 * Shows the finished name charm. In onCreate, a progress dialog appears and a worker thread posts
 * a message to the handler. The handler adds a DrawingView to the layout, waits three seconds on a
 * background task, then reveals the view and saves it as JPEG images. The drawing is the charm
 * picture chosen by omamoriId with the surname painted over it, both scaled from a 320-unit-wide
 * layout to the screen width. Saving writes one copy to app-private storage, recorded in the
 * history database, and a second copy to external storage when it is mounted, otherwise to private
 * storage. The omamoriCreated flag is kept in saved state so a recreated fragment redraws without
 * saving again.
 */
package net.obdefen.myojiBakumatsu;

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
import androidx.fragment.app.FragmentTransaction;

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

/**
 * Runnable is implemented so onCreate can start a thread whose run method does nothing but post to
 * the handler.
 */
public class MyojiOmamoriCreatedFragment extends Fragment implements Runnable {

    /**
     * Assigned by saveImage to the path or name of the second saved copy, and only after that
     * write has finished.
     */
    String imgFileName;
    /**
     * Copy of the view's drawing cache captured in saveImage; both saved files are compressed from
     * this one bitmap.
     */
    Bitmap bmp;
    /**
     * Created in handleMessage; saveImage reads it and is only reached from the task that
     * handleMessage starts, after this field is set.
     */
    View drawingView;
    Typeface tKaisho;
    private ProgressDialog progressDialog;

    private OnFragmentInteractionListener mListener;

    private String myojiKanji = "";
    private int omamoriId;
    private String productId = "";
    /**
     * Prevents a second save. It is set true after the first save attempt whether that attempt
     * succeeded or not, and it is restored from saved state.
     */
    private boolean omamoriCreated = false;

    /**
     * The two return codes of sdcardWriteReady, which decide where saveImage writes the second
     * copy.
     */
    private static final int SAVE_TO_SD = 0;
    private static final int SAVE_TO_LOCAL = 1;
    SqliteUserData sqliteUserData;

    /**
     * Argument keys; the preview fragment builds its arguments with the same strings, so renaming
     * a key on one side breaks the hand-off.
     */
    private static final String ARG_MYOJI_KANJI = "myojiKanji";
    private static final String ARG_OMAMORI_ID = "omamoriId";
    private static final String ARG_PRODUCT_ID = "productId";

    /**
     * this handler provides a Canvas drawing asynchronously
     */
    private Handler handler = new Handler() {
        // Runs on the looper of the thread that constructed this fragment, and the message content
        // is ignored. The view is added hidden so it can be measured and drawn before it is shown.
        public void handleMessage(Message msg) {
            // 非同期処理終了後に更新処理を行う
            LinearLayout lly = (LinearLayout) getView().findViewById(R.id.linearLayout);

            drawingView = new DrawingView(getActivity());
            drawingView.setVisibility(View.INVISIBLE);
            lly.addView(drawingView);
            drawingView.refreshDrawableState();
            drawingView.setBackgroundColor(Color.WHITE);
            drawingView.invalidate();

            //  追加レイアウトが完了するまで3秒待つ
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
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
                protected void onPreExecute() {
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // During the wait the fragment may have been detached or lost its view;
                    // returning early skips the reveal, the save and the dialog dismissal.
                    if (getView() == null || getActivity() == null) {
                        return;
                    }
                    drawingView.setVisibility(View.VISIBLE);
                    ((TextView) getView().findViewById(R.id.textView)).setVisibility(View.VISIBLE);
                    // viewをBitmap化し、保存する
                    if (!omamoriCreated) {
                        // Saves only on the first pass; a fragment recreated with the restored
                        // flag redraws but writes no new files or history rows.
                        MyojiOmamoriCreatedFragment.this.saveImage();
                    }
                    omamoriCreated = true;

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            };

            // 呼び出し
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    public MyojiOmamoriCreatedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key makes getString return null and getInt return 0, so these replace the
            // field defaults even when a key is absent.
            myojiKanji = getArguments().getString(ARG_MYOJI_KANJI);
            omamoriId = getArguments().getInt(ARG_OMAMORI_ID);
            productId = getArguments().getString(ARG_PRODUCT_ID);
        }

        // Loaded once here; DrawingView.onDraw uses it when painting the surname.
        tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");

        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());

        // 読み込み中ダイアログ作成・表示
        progressDialog = new ProgressDialog(getActivity());
        // Shown before the work starts and dismissed in onPostExecute after the save. Back can
        // cancel it, but a touch outside cannot.
        progressDialog.setTitle("作成中");
        progressDialog.setMessage("名字御守を作成しています。\nしばらくお待ちください・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The thread only posts a message, so the drawing work itself happens on the handler's
        // thread.
        new Thread(this).start();
        // The flag is first read in onPostExecute, at least three seconds after the message is
        // handled, so restoring it after the thread starts still takes effect.
        if (savedInstanceState != null) {
            omamoriCreated = savedInstanceState.getBoolean("omamoriCreated");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping the flag lets a recreated fragment skip saveImage.
        outState.putBoolean("omamoriCreated", omamoriCreated);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // メニューを扱う特別なフラグメントの宣言
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.myoji_omamori_created, container, false);

        ImageButton omamoriImageButton = (ImageButton) view.findViewById(R.id.omamoriImageButton);
        // Replaces this fragment with the selection screen, passing only the surname; the charm id
        // is not carried back.
        omamoriImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //戻るを押した場合、名字御守選択画面へ遷移させる。
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                args.putString(ARG_MYOJI_KANJI, myojiKanji);
                // 今回利用するフラグメントのインスタンスを生成
                MyojiOmamoriSelectFragment fragment = new MyojiOmamoriSelectFragment();
                fragment.setArguments(args);

                // フラグメントの置き換えを通知
                transaction.replace(R.id.container, fragment);
                // 戻るボタンを押下したときに一つ前のフラグメントに戻るようにするための設定
                transaction.addToBackStack(null);
                // 画面遷移を確定
                transaction.commit();
            }
        });

        return view;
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
            if (!isAdded()) {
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
            getActivity().getActionBar().setTitle("名字御守");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Called on the thread started in onCreate; it hands control to the handler with message
        // code 0.
        handler.sendEmptyMessage(0);
    }

    private Bitmap downloadImage(String url) {
        Bitmap bitmap = null;
        HttpClient client;
        HttpGet method;
        HttpResponse response;
        try {
            //HttpClientの生成
            client = HttpClients.createDefault();
            //GETリクエスト生成
            method = new HttpGet();
            //HTTP通信
            method.setURI(new URI(url));
            //レスポンスの取得
            response = client.execute(method);
            //レスポンスが取得できればビットマップとして読み取る
            if (response.getStatusLine().getStatusCode() < 400) {
                InputStream stream = response.getEntity().getContent();
                //ただし、メモリ不足は考慮していない
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Captures the drawing view and writes it twice. The first copy goes to app-private storage
     * under a yyyyMMddHHmmss name that is recorded in the history table. The second copy is a
     * millisecond-named JPEG whose location depends on sdcardWriteReady. Returns true when both
     * writes and the insert complete, and false if any step throws; a failure is only logged.
     */
    private boolean saveImage() {
        boolean resultFlag = false;
        if (this.sdcardWriteReady() == SAVE_TO_SD) {
            // Directory directly under the external storage root; mkdir creates only this last
            // level.
            String myoji_omamoriPath = Environment.getExternalStorageDirectory().getPath() + "/myojiOmamori/";
            File myoji_omamoriDir = new File(myoji_omamoriPath);

            // ディレクトリが存在しない場合は作成
            if (!myoji_omamoriDir.exists()) {
                myoji_omamoriDir.mkdir();
            }

            String filePath = myoji_omamoriDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
            File f = new File(filePath);

            // Regenerates the millisecond name until no file of that name exists, so an earlier
            // image made in the same millisecond is not overwritten.
            while (f.exists()) {
                filePath = myoji_omamoriDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                f = new File(filePath);
            }

            try {
                //プレビューのBitmapを取得
                drawingView.setDrawingCacheEnabled(true);
                // The cache is copied here, and both writes below use this copy after the cache is
                // turned off.
                bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));

                //履歴用のファイル名を作成
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date();
                String mFileName = sdf.format(date) + ".jpg";

                FileOutputStream fileOutputStream = getActivity().openFileOutput(mFileName, Context.MODE_PRIVATE);
                // JPEG at quality 80 out of 100; the second copy uses the same setting.
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.close();

                // 履歴にinsert
                sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, mFileName, date.getTime()/1000);

                drawingView.setDrawingCacheEnabled(false);

                //空に設定
                drawingView.setBackgroundColor(0);

                // SDカード保存用
                FileOutputStream fos = new FileOutputStream(filePath);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();

                //ファイルパスを保存
                imgFileName = filePath;

                // メディアスキャンを実行して、作成した名字御守を即時反映させる
                String[] paths = {filePath};
                String[] mimeTypes = {"image/jpeg"};
                // Asks the media scanner to index the new file so gallery apps see it at once;
                // mScanCompletedListener only logs the result.
                MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeTypes, mScanCompletedListener);
                resultFlag = true;

            } catch (Exception e) {
                e.printStackTrace();
                resultFlag = false;
            }

        } else if (this.sdcardWriteReady() == SAVE_TO_LOCAL) {
            // In this branch the second copy is a bare millisecond name inside app-private storage
            // rather than an external path.
            String filePath = System.currentTimeMillis() + ".jpg";
            try {
                //プレビューのBitmapを取得
                drawingView.setDrawingCacheEnabled(true);

                bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));

                //履歴用のファイル名を作成
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date();
                String mFileName = sdf.format(date) + ".jpg";

                FileOutputStream fileOutputStream = getActivity().openFileOutput(mFileName, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.close();

                // 履歴にinsert
                sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, mFileName, date.getTime()/1000);

                drawingView.setDrawingCacheEnabled(false);

                // 非SDカード保存用
                FileOutputStream fos = this.getActivity().openFileOutput(filePath, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();

                //ファイルパスを保存
                imgFileName = filePath;

                // メディアスキャンを実行して、作成した名字御守を即時反映させる
                String[] paths = {filePath};
                String[] mimeTypes = {"image/jpeg"};
                MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeTypes, mScanCompletedListener);
                resultFlag = true;

            } catch (Exception e) {
                e.printStackTrace();
                resultFlag = false;
            }
        } else {
            resultFlag = true;
        }
        return resultFlag;
    }

    /**
     * Returns one of two values: SAVE_TO_SD when external storage is mounted with write access
     * (MEDIA_MOUNTED), and SAVE_TO_LOCAL for every other state, such as read-only or removed.
     */
    private int sdcardWriteReady(){
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)){
            return SAVE_TO_SD;
        }else{
            return SAVE_TO_LOCAL;
        }
    }

    /**
     * メディアスキャン
     */
    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener =
            new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.v("OnScanCompletedListener", "Scan completed: path = " + path);
                }
            };

    /**
     * 名字御守の画像をキャンバスに書き出す
     */
    public class DrawingView extends View {

        /**
         * Pixels per layout unit, recomputed on each draw as screen width over 320; a
         * 1080-pixel-wide screen gives 3.375.
         */
        float viewDensity = 0;

        public DrawingView(Context context) {
            super(context);
            // Caching is enabled from construction so that saveImage can read getDrawingCache.
            setDrawingCacheEnabled(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Rect src = null, dst = null;

            // Uses the full display width rather than the view's own width; onMeasure makes the
            // two equal.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int widthPixels = displayMetrics.widthPixels;
            // 画面幅から画素密度を計算
            viewDensity = displayMetrics.widthPixels / 320f;

            // 名字御守のイメージをアセットから読み込んで配置
            try {
                // The id is zero-padded to two digits, so id 7 opens myoji_img_07.png; an id of
                // 100 or more gives three digits.
                InputStream inputStream = getResources().getAssets().open("myoji_omamori/" + "myoji_img_" + String.format("%02d", omamoriId) + ".png");

                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                SoftReference<Bitmap> bmpScreenImageResized = new SoftReference<Bitmap>(bitmap);
                src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

                // The bitmap is drawn at half its pixel size in 320-unit space. The left edge is
                // centred, and the right edge adds half the bitmap width to the left offset.
                dst = new Rect(
                        (int) (((widthPixels / viewDensity - bitmap.getWidth() / 2) / 2) * viewDensity),
                        0,
                        (int) ((((widthPixels / viewDensity - bitmap.getWidth() / 2) / 2) + (bitmap.getWidth()) / 2) * viewDensity),
                        (int) (bitmap.getHeight() / 2 * viewDensity));

                // Example on a 1080-pixel screen (density 3.375) with a 400×800 bitmap: half width
                // is 200 units. Left is (320−200)/2 = 60 units or 202 px, right is 260 units or
                // 877 px, and bottom is 400 units or 1350 px. The int division in getWidth()/2
                // drops an odd pixel.
                canvas.drawBitmap(bmpScreenImageResized.get(), src, dst, null);
                inputStream.close();

            } catch (Exception e) {
                // A missing asset or failed decode is only logged, and the surname is still drawn
                // below.
                e.printStackTrace();
            }

            // 名字の文字を配置
            Paint paint = new Paint();
            paint.setARGB(0xFF, 0, 0, 0);
            paint.setAntiAlias(true);
            paint.setTypeface(tKaisho);

            // 文字色を白に指定
            paint.setColor(Color.WHITE);

            // Text size shrinks as the name gets longer: 1–2 characters use 90 units, 3 use 70,
            // 4–5 use 50, and 6 or more use 25. The x offset treats each character as one text
            // size wide and centres that run, and an empty name draws nothing.
            if (myojiKanji.length() > 5) {
                paint.setTextSize((float) 25 * viewDensity);
                canvas.drawText(myojiKanji, widthPixels / 2 - (25 * viewDensity * myojiKanji.length()) / 2, (float) (390 * viewDensity), paint);

            } else if (myojiKanji.length() > 3) {
                paint.setTextSize((float) 50 * viewDensity);
                canvas.drawText(myojiKanji, widthPixels / 2 - (50 * viewDensity * myojiKanji.length()) / 2, (float) (390 * viewDensity), paint);

            } else if (myojiKanji.length() > 2) {
                paint.setTextSize((float) 70 * viewDensity);
                canvas.drawText(myojiKanji, widthPixels / 2 - (70 * viewDensity * myojiKanji.length()) / 2, (float) (390 * viewDensity), paint);

            } else {
                paint.setTextSize((float) 90 * viewDensity);
                // Example: two characters on a 1080-pixel screen give a size of 303.75 px and x =
                // 540 − 303.75 = 236.25. The baseline at 390 units is 1316.25 px, inside the
                // 470-unit height.
                canvas.drawText(myojiKanji, widthPixels / 2 - (90 * viewDensity * myojiKanji.length()) / 2, (float) (390 * viewDensity), paint);
            }
        }

        /**
         * Ignores the parent's specs and fixes the view at full screen width by 470 units high,
         * e.g. 1080×1586 pixels, where 470×3.375 = 1586.25 is truncated.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float viewDensity = displayMetrics.widthPixels / 320f;

            super.onMeasure(MeasureSpec.makeMeasureSpec(
                    displayMetrics.widthPixels,
                    MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            (int)(470 * viewDensity),
                            MeasureSpec.EXACTLY));
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
