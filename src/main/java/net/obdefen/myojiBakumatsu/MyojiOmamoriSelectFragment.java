/*
 * Lets the user enter a family name and pick one of eight charm designs, then opens a preview
 * screen for that design or a history screen. The name field starts from the "myojiKanji" argument
 * read in onCreate. onCreateView inflates one row per design, loads the row's image from assets
 * and attaches a click handler. That handler reads the field's current text and replaces the
 * container with the preview fragment, passing the name and the design number. Both screens are
 * added to the back stack, so Back returns here.
 */
package net.obdefen.myojiBakumatsu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.InputStream;
import java.lang.ref.SoftReference;

public class MyojiOmamoriSelectFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

	private ProgressDialog progressDialog;

	private static final String ARG_PARAM1 = "myojiKanji";

	String str;
	String yuraiStr;

	private String myojiKanji = "";

	String selectId = "0";
    
    public MyojiOmamoriSelectFragment() {
        // Required empty public constructor
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    if (getArguments() != null) {
	        // getString returns null when the key is absent, which is why onCreateView checks for
	        // null as well as for an empty name.
	        myojiKanji = getArguments().getString(ARG_PARAM1);
	    }
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.myoji_omamori_select, container, false);
	    
	    final EditText myojiKanjiEditText = (EditText) view.findViewById(R.id.myojiKanjiEditText);

	    // Only a non-empty name is written into the field; otherwise the field keeps its inflated
	    // content.
	    if(myojiKanji != null && myojiKanji.length() != 0) {
		    myojiKanjiEditText.setText(myojiKanji);
		}

		myojiKanjiEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_DOWN hides the keyboard once per press. Returning true
				// consumes Enter so it is not passed on to the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		Button button = (Button) view.findViewById(R.id.historyButton);
		button.setOnClickListener(new OnClickListener() {
			@Override
	    	public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Fragment newFragment = new OmamoriHistoryFragment();
				ft.replace(R.id.container, newFragment, "OmamoriHistoryFragment");
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		LayoutInflater ltInflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linearLayout1);

		// Each row number maps to an asset by two-digit padding; for example, i = 3 gives
		// myoji_omamori/myoji_img_03.png. The same i is sent as omamoriId when the row is clicked.
		for(int i = 1; i <= 8; i++) {
			// The row is inflated with a null parent, so it takes no layout params from
			// linearLayout before addView.
			View listItem = ltInflater.inflate(R.layout.kamon_omamori_select_list, null);
			
			ImageView imageView = (ImageView)listItem.findViewById(R.id.omamoriImageView);

			// Any failure to open or decode the asset is swallowed, and the row shows no image but
			// can still be clicked.
			try{
			    String fileName = "myoji_omamori/myoji_img_" + String.format("%02d", i) + ".png";
			    InputStream istream = (InputStream)getResources().getAssets().open(fileName);
			    Bitmap bitmap = BitmapFactory.decodeStream(istream) ;
				SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
				imageView.setImageBitmap(softBitmap.get());
			    istream.close();
			} catch(Exception e){
			}

			// Copied into a final local so that each anonymous listener captures its own row
			// number.
			final int position = i;
			listItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

					// The field is read at click time, so the preview gets whatever is typed now,
					// not the original argument.
					EditText myojiKanjiEditText = (EditText) getView().findViewById(R.id.myojiKanjiEditText);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putString("myojiKanji",myojiKanjiEditText.getText().toString());
					bundle.putInt("omamoriId", position);
					Fragment newFragment = new MyojiOmamoriPreviewFragment();
					newFragment.setArguments(bundle);
					ft.replace(R.id.container, newFragment, "MyojiOmamoriPreviewFragment");
					ft.addToBackStack(null);
					ft.commit();
				}
			});


			linearLayout.addView(listItem);
		}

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
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getActionBar returns null when the activity has no framework action bar; the resulting
		// exception is printed and the title is left unchanged.
		try {
			Activity activity = getActivity();
			activity.getActionBar().setTitle("名字御守を作る");
        } catch (Exception e){
			e.printStackTrace();
        }
	}

    /**
     * Callback that a host activity could implement to receive a Uri from this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
