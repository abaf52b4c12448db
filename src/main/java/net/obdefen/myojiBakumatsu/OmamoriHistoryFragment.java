/*
 * Shows a list of saved omamori records read from the user database, each row giving its creation
 * time, name and stored image, and lets the user copy a row's image out as a JPEG. onCreate
 * obtains the database helper, and onCreateView loads the history once and wires up an adapter and
 * a click listener. The click listener checks the write-storage permission, then asks for
 * confirmation before calling saveImage. saveImage picks a destination through sdcardWriteReady,
 * decodes the app-private image, recompresses it and asks the media scanner to index the result.
 * The adapter and the click handler both index into omamoriList, so it must hold the rows before
 * the list is shown.
 */
package net.obdefen.myojiBakumatsu;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OmamoriHistoryFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    SqliteUserData sqliteUserData;
    /**
     * Each entry is a row map read through the keys "createdDate" (seconds since the epoch),
     * "namae" and "imageName". The list is replaced wholesale in onCreateView, and adapter
     * positions index straight into it.
     */
    List<Map<String, Object>> omamoriList = new ArrayList<>();
    ListView listView;
    /**
     * Return codes of sdcardWriteReady that saveImage uses to choose between a folder on external
     * storage and the app's private files directory.
     */
    private static final int SAVE_TO_SD = 0;
    private static final int SAVE_TO_LOCAL = 1;
    private ProgressDialog progressDialog;

    public OmamoriHistoryFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        // onCreate runs before onCreateView, so the helper is set by the time the history is
        // queried there.
        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering for the options menu is what makes onCreateOptionsMenu run, so the close
        // item can be hidden.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.omamori_history, container, false);

        // The history is read once, when the view is created, so the list shows the database as it
        // was at that moment.
        omamoriList = sqliteUserData.getOmamoriHistory();

        listView = (ListView) view.findViewById(R.id.list);

        final LayoutInflater layoutInflater =  (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The count, item and id all come straight from omamoriList, and the position doubles as
        // the row id.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each call inflates a fresh row instead of reusing convertView, so every row's
                // text and image are set from scratch.
                View rowView = layoutInflater.inflate(R.layout.omamori_history_list, null);

                try {
                    // createdDate is stored in seconds and multiplied by 1000 to get the
                    // milliseconds Date expects, e.g. 1500 becomes 1500000. A missing key or an
                    // unparsable value throws and is caught below, leaving the row as laid out.
                    TextView textView = (TextView) rowView.findViewById(R.id.textView);
                    //作成日時（秒）をDateに変換
                    Date date = new Date( Long.parseLong(omamoriList.get(position).get("createdDate").toString()) * 1000 );
                    //フォーマット定義
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    //作成日時と名前を表示
                    textView.setText( "作成日時：" + simpleDateFormat.format(date) + "\n名前：" + omamoriList.get(position).get("namae").toString());

                    ImageView imageView = (ImageView)rowView.findViewById(R.id.imageView);
                    // The image is looked up by name in the app's private files directory. The
                    // existence check keeps openFileInput from throwing for rows whose file is
                    // gone, leaving the ImageView untouched.
                    File file = new File(getActivity().getFilesDir(), omamoriList.get(position).get("imageName").toString());

                    if( file.exists() ){
                        InputStream inputStream = getActivity().openFileInput(omamoriList.get(position).get("imageName").toString());
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        imageView.setImageBitmap(bitmap);
                    }
                } catch (Exception e) {
                    // Any failure is only logged, so a bad row still returns whatever was filled
                    // in before the exception.
                    e.printStackTrace();
                }

                return rowView;
            }

            @Override
            public Object getItem(int position) {
                return omamoriList.get(position);
            }

            @Override
            public int getCount() {
                return omamoriList.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {//クリックされたとき
            public void onItemClick(AdapterView<?> parent, final View v, final int pos, long id) {

                // Without the permission, the tap either explains the need and points to app
                // settings (when the user has declined before) or requests the permission. In both
                // cases nothing is copied on this tap, so the user must tap again once access is
                // granted.
                if (ActivityCompat.checkSelfPermission(
                        getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    //権限を取得していない

                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // 一度、権限リクエストを拒否されている場合

                        //アラートで権限周りの案内を出す
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("ストレージへのアクセスを許可してください")
                                .setNegativeButton("キャンセル", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {

                                        // Opens this app's page in the system settings, identified
                                        // by a "package:" URI, where storage access can be granted
                                        // by hand.
                                        Intent intent = new Intent();
                                        intent.setAction(
                                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(
                                                Uri.parse("package:" + getActivity().getPackageName()));

                                        startActivity(intent);
                                    }
                                })
                                .show();

                    } else {
                        // 権限リクエストを行う（許可・拒否するダイアログが表示される）
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_CODE
                        );
                    }

                } else {
                    // The tapped row is captured as final so the dialog callback can read its
                    // image name later.
                    final Map item = omamoriList.get(pos);

                    //show dialog
                    new AlertDialog.Builder(getActivity())
                            .setTitle("画像をコピー")
                            .setMessage("アルバムに画像をコピーすると、待ち受け画面などで画像が利用できるようになります")
                            .setNegativeButton("キャンセル", null)
                            .setPositiveButton("画像をコピー", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The boolean result of saveImage decides whether the success
                                    // dialog or the failure dialog is shown.
                                    if (saveImage(item.get("imageName").toString())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("フォトアルバムへ保存しました")
                                                .setPositiveButton("OK", null)
                                                .show();
                                    } else {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("お知らせ")
                                                .setMessage("画像を保存できませんでした")
                                                .setPositiveButton("OK", null)
                                                .show();
                                    }
                                }
                            })
                            .show();
                }
            }
        });

        return view;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener reference on detach keeps the fragment from holding on to a host
        // that is going away.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();


        //Firebase Analyticsへ画面名を送信
        try {
            // Returns early when the fragment is not attached, since getActivity would then give
            // no activity to report from.
            if( !isAdded() ) return ;

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // The simple class name serves as both the screen name and the screen class override.
            firebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

        } catch( Exception e ){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try{
            // getActionBar can return null when the activity has no platform action bar. The
            // resulting exception is caught and logged, and the title stays unchanged.
            getActivity().getActionBar().setTitle("御守履歴");
        } catch( Exception e ){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the host's close item while this screen is shown. This relies on the menu already
        // containing menu_close.
        menu.findItem(R.id.menu_close).setVisible(false); //「戻る」ボタンを消す
    }

    //画像のコピー処理
    private boolean saveImage(final String imageName) {

        // Stays false unless every step up to the scan request succeeds, so any caught exception
        // is reported to the caller as a failed copy.
        boolean savedImage = false;

        if (sdcardWriteReady() == SAVE_TO_SD) {
            //SDカードへの保存
            File saveDir = new File((Environment.getExternalStorageDirectory().getPath() + "/myojiOmamori/"));

            if (!saveDir.exists()) {
                // mkdir creates only the last directory level and its result is not checked. A
                // failure surfaces as an exception when the output stream is opened, which is
                // caught and reported as false.
                saveDir.mkdir();
            }

            //既に保存されている場合に別ファイル名で保存するための処理
            //時間をファイル名にしている
            //違っていることが確定するまでファイル名を定義しなおし
            String filePathString = saveDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
            // The name is the current time in milliseconds. If that file already exists, the loop
            // keeps reading the clock until the name is free, e.g. 123.jpg taken leads to a retry
            // that yields 124.jpg or later.
            File file = new File(filePathString);
            while (file.exists()) {
                filePathString = saveDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                file = new File(filePathString);
            }

            try {
                FileOutputStream fos = new FileOutputStream(file);
                InputStream inputStram = getActivity().openFileInput(imageName);
                // The source is decoded from the app-private file named by the row. decodeStream
                // returns null for undecodable data, so compress then throws and the copy counts
                // as failed.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStram, null, null);
                // Quality 70 on the 0–100 JPEG scale trades file size against detail.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos); //JPEGで指定した画質で保存
                fos.flush();
                fos.close();

                String[] paths = {filePathString}; //保存したJPEGファイルのパス
                String[] mimeTypes = {"image/jpeg"}; //JPEGのMIMEタイプを指定
                // Asks the media scanner to index the new file so that gallery apps can list it.
                // Completion is only logged through mScanCompletedListener.
                MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeTypes, mScanCompletedListener);
                savedImage = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return savedImage;

        } else if (sdcardWriteReady() == SAVE_TO_LOCAL) {
            //本体への保存

            //時間をファイル名にしている
            String filePathString = System.currentTimeMillis() + ".jpg";
            File file = new File(filePathString);

            try {
                // Unlike the external branch, there is no collision loop here. MODE_PRIVATE writes
                // into the app's files directory and replaces any existing file of the same name.
                FileOutputStream fos = getActivity().openFileOutput(filePathString, Context.MODE_PRIVATE);
                InputStream inputStram = getActivity().openFileInput(imageName);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStram, null, null);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos); //JPEGで指定した画質で保存
                fos.flush();
                fos.close();

                String[] paths = {filePathString}; //保存したJPEGファイルのパス
                String[] mimeTypes = {"image/jpeg"}; //JPEGのMIMEタイプを指定
                MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeTypes, mScanCompletedListener);
                savedImage = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return savedImage;

        } else {

            return true;
        }

    }

    //SDカードの書き込み準備ができたかどうかの判定
    private int sdcardWriteReady() {
        // MEDIA_MOUNTED means external storage is both readable and writable. Any other state,
        // such as read-only or removed, falls back to local storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // SDカードが刺さってる
            // SDカード書き込み可
            return SAVE_TO_SD;
        } else { // SDカードがささってない/書き込み不可状態
            return SAVE_TO_LOCAL;
        }
    }

    /**
     * Both save branches share this listener, and it only logs the scanned path.
     */
    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener =
            new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.v("OnScanCompletedListener", "Scan completed: path = " + path);
                }
            };

    //パーミッション要求の際に使用するリクエストコード
    static final int REQUEST_CODE = 1;
}
