/*
 * Lets the user pick pictures or videos, shows each pick in three parallel horizontal strips, and
 * saves the picks as chat file messages. onCreate opens the system chooser for the media type
 * given in the "MediaType" extra. onActivityResult turns the returned URI into a file path and
 * passes it to addImage, which adds a message field, a deletable thumbnail and a large preview.
 * Large picture and GIF previews are decoded off the main thread by BitmapWorkerTask, through
 * loadBitmap and an LRU memory cache; video previews are built at once. Send runs InsertDB, which
 * reads every message field, inserts one message per queued file and returns to ActivityChat.
 */
package com.briterex.main.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.briterex.main.R;
import com.briterex.main.data.MessageInsert;
import com.briterex.main.helpers.HelperFile;
import com.briterex.main.helpers.HelperImage;
import com.briterex.main.models.ImageChooseAdd;
import com.briterex.main.views.GifView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class ActivityImageChooseAdd extends AppCompatActivity {

	/**
	 * Goes up by one each time addImage finishes queuing an item. The delete handlers leave it
	 * unchanged.
	 */
	int addedMediaCount = 0;
	/**
	 * Set to 1 just before a chooser is launched and back to 0 when a result arrives.
	 */
	int activityIsOpen = 0;
	/**
	 * Holds one entry per queued file, in the order the files were picked. The Send button's count
	 * and InsertDB both read it, and the delete handlers remove entries by path.
	 */
	private List<ImageChooseAdd> imageChooseAddList = new ArrayList<ImageChooseAdd>();
	/**
	 * Counter used as the suffix in thumbnail tags of the form path~N, so two thumbnails of the
	 * same file still get distinct tags. Its value after the increment also becomes the memory
	 * cache key for that item's large preview.
	 */
	private int imageTag = 0;
	/**
	 * Top strip of full-width previews. Each child is tagged with the plain file path, which the
	 * thumbnail and delete handlers match against.
	 */
	private HorizontalScrollView hsvImageLarge = null;
	private LinearLayout llImageLarge = null;
	/**
	 * Middle strip with one EditText per item, each tagged with the file path. A thumbnail click
	 * scrolls it to the same index as the preview strip.
	 */
	private HorizontalScrollView hsvEditText = null;
	private LinearLayout llEditText = null;
	/**
	 * Bottom strip of 75dp thumbnails. The add button is kept as its last child.
	 */
	private HorizontalScrollView hsvImageSmall = null;
	private LinearLayout llImageSmall = null;
	private ImageView ivAddImgSmall = null;
	private Button btnCancel = null;
	private Button btnSend = null;
	/**
	 * Screen size in pixels, read once in onCreate. It sets the width of the message fields and
	 * previews and the target size for decoding large bitmaps.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Pixels per dp. Sizes are converted as dp * density + 0.5 and then truncated, so 75dp at
	 * density 3.0 gives 225.5 and then 225 px.
	 */
	private float displayDensity;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int RESULT_CHOOSE_IMAGE = 0;
	private static final int RESULT_CHOOSE_VIDEO = 1;
	/**
	 * Shared by loadBitmap and BitmapWorkerTask. Keys are imageTag values as strings; values are
	 * Bitmaps or Movies.
	 */
	private LruCache<String, Object> cache;

	/**
	 * Binds the strips and buttons, reads the screen metrics, builds the cache and opens the
	 * chooser at once, so the screen first appears with the picker on top. Only the extra values
	 * "image" and "video" start a chooser. Any other value starts none, either here or later from
	 * the add button.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_choose_add);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		hsvImageLarge = (HorizontalScrollView) findViewById(R.id.hsvImageLarge);
		llImageLarge = (LinearLayout) findViewById(R.id.llImageLarge);
		hsvEditText = (HorizontalScrollView) findViewById(R.id.hsvEditText);
		llEditText = (LinearLayout) findViewById(R.id.llEditText);
		hsvImageSmall = (HorizontalScrollView) findViewById(R.id.hsvImageSmall);
		llImageSmall = (LinearLayout) findViewById(R.id.llImageSmall);

        ivAddImgSmall = (ImageView)findViewById(R.id.ivAddImgSmall);

		btnSend = (Button) findViewById(R.id.btnSend);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		System.out.println("Width " + screenWidth);
		System.out.println("Height " + screenHeight);
		displayDensity = getResources().getDisplayMetrics().density;

		// --[ Memory cache ]
		// Max available VM memory in kilobytes.
		final long maxMemory = Runtime.getRuntime().maxMemory() / 1024;
		// Cache capacity is 1/8th of that value.
		final int cacheSize = (int) maxMemory / 8;
		// Worked example: with a 256 MB heap, maxMemory is 262144 KB and the capacity is 32768 KB.
		// A 1080x1920 ARGB_8888 bitmap takes 8294400 bytes, which counts as 8100, so about four
		// such previews fit before the least recently used one is evicted.
		cache = new LruCache<String, Object>(cacheSize) {
			@Override
			protected int sizeOf(String key, Object object) {
				// Bitmaps count their size in KB; a Movie counts as 1.
				return object instanceof Bitmap ? ((Bitmap) object).getByteCount() / 1024 : 1;
			}
		};
		// --[ /Memory cache ]

		// Read the requested media type
		final String mediaType = getIntent().getStringExtra("MediaType");

		// Check and start respective Media intent
		if (mediaType.equals("image")) {
			startImageChooser();
		} else if (mediaType.equals("video")) {
			startVideoChooser();
		}

		// The add button reopens the chooser of the same media type that onCreate started.
		ivAddImgSmall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mediaType.equals("image")) {
					startImageChooser();
				} else if (mediaType.equals("video")) {
					startVideoChooser();
				}
			}
		});

		// Starts the database insert for every queued item. InsertDB's non-cancelable progress
		// dialog covers the screen until the insert finishes and the screen closes.
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new InsertDB().execute();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes this screen without sending anything.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the system picker for any image type. The result returns to onActivityResult under
	 * RESULT_CHOOSE_IMAGE.
	 */
	private void startImageChooser() {
		activityIsOpen = 1;
		Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		// Intent.setType clears the data URI given to the constructor, so the request carries only
		// ACTION_GET_CONTENT and the MIME filter.
		intent1.setType("image/*");

		intent1.setAction(Intent.ACTION_GET_CONTENT);

		// This title is shown in the chooser
		Intent chooser = Intent.createChooser(intent1, "Select Picture");

		startActivityForResult(chooser, RESULT_CHOOSE_IMAGE);
	}

	/**
	 * Works like startImageChooser but filters on video types and reports under
	 * RESULT_CHOOSE_VIDEO.
	 */
	private void startVideoChooser() {
		activityIsOpen = 1;
		Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		intent1.setType("video/*");

		intent1.setAction(Intent.ACTION_GET_CONTENT);

		// This title is shown in the chooser
		Intent chooser = Intent.createChooser(intent1, "Select Video");

		startActivityForResult(chooser, RESULT_CHOOSE_VIDEO);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The result code is not inspected. A returned intent's data URI is resolved to a file path
	 * either through the media store, for media document URIs, or directly. runOnUiThread runs its
	 * Runnable at once here, because this callback already runs on the main thread. Every resolved
	 * path must pass HelperFile's size check before it reaches addImage; a file that fails the
	 * check only shows a toast.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cleared before the switch, so a result with any request code resets the flag.
		activityIsOpen = 0;
		// Both request codes treat a null result intent as nothing picked and close the screen,
		// unless items were already added.
		switch (requestCode) {
		case RESULT_CHOOSE_VIDEO:
			if (intent != null) {
				final Uri uri = intent.getData();
				try {
					if (DocumentsContract.isDocumentUri(
							ActivityImageChooseAdd.this, uri) && isMediaDocument(uri)) {
							runOnUiThread(new Runnable() {
								public void run() {
									// A media document id has the form type:number, so video:42
									// gives the _ID 42 that the video table is queried with.
									String docId = DocumentsContract
											.getDocumentId(uri);
									String[] split = docId.split(":");
									final String id = split[1];
									String selection = MediaStore.Video.Media._ID
											+ "=?";
									String imagePath = HelperImage
											.getMediaPath(
													MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
													selection,
													new String[] { id },
													ActivityImageChooseAdd.this);
									if (HelperFile.isSizeInLimit(HelperFile
											.getFileSize(imagePath))) {
										addImage(imagePath);
									} else {
										Toast.makeText(
												ActivityImageChooseAdd.this,
												"Maximum 20 MB file can be sent",
												Toast.LENGTH_SHORT).show();
									}
								}
							});
					} else {
						// Other URIs go straight to getMediaPath. A RuntimeException while
						// resolving is treated as an unusable pick: it shows a toast and closes
						// the whole screen, dropping the items already queued.
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									String imagePath = HelperImage.getMediaPath(
											uri, null, null,
											ActivityImageChooseAdd.this);
									if (HelperFile.isSizeInLimit(HelperFile
											.getFileSize(imagePath))) {
										addImage(imagePath);
									} else {
										Toast.makeText(
												ActivityImageChooseAdd.this,
												"Maximum 20 MB file can be sent",
												Toast.LENGTH_SHORT).show();
									}
								} catch (RuntimeException e1) {
									Toast.makeText(
											getApplicationContext(),
											"Please select image",
											Toast.LENGTH_SHORT).show();
									ActivityImageChooseAdd.this.finish();
								}
							}
						});
					}
				} catch (java.lang.NoClassDefFoundError e) {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								String imagePath = HelperImage.getMediaPath(uri,
										null, null, ActivityImageChooseAdd.this);
								if (HelperFile.isSizeInLimit(HelperFile
										.getFileSize(imagePath))) {
									addImage(imagePath);
								} else {
									Toast.makeText(ActivityImageChooseAdd.this,
											"Maximum 20 MB file can be sent",
											Toast.LENGTH_SHORT).show();
								}
							} catch (RuntimeException e1) {
								Toast.makeText(getApplicationContext(),
										"Please select image",
										Toast.LENGTH_SHORT).show();
								ActivityImageChooseAdd.this.finish();
							}
						}
					});
				}
			} else if (imageChooseAddList.isEmpty()) {
				finish();
			}
			break;

		// Follows the same flow as the video case, except that media documents are looked up in
		// the images table.
		case RESULT_CHOOSE_IMAGE:
			if (intent != null) {
				final Uri uri = intent.getData();
				try {
					if (DocumentsContract.isDocumentUri(
							ActivityImageChooseAdd.this, uri) && isMediaDocument(uri)) {
							runOnUiThread(new Runnable() {
								public void run() {
									String docId = DocumentsContract
											.getDocumentId(uri);
									// For example, image:42 splits into "image" and "42", and the
									// second part becomes the _ID selection argument.
									String[] split = docId.split(":");
									final String id = split[1];
									String selection = MediaStore.Images.Media._ID
											+ "=?";
									String imagePath = HelperImage
											.getMediaPath(
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
													selection,
													new String[] { id },
													ActivityImageChooseAdd.this);
									if (HelperFile.isSizeInLimit(HelperFile
											.getFileSize(imagePath))) {
										addImage(imagePath);
									} else {
										Toast.makeText(
												ActivityImageChooseAdd.this,
												"Maximum 20 MB file can be sent",
												Toast.LENGTH_SHORT).show();
									}
								}
							});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									String imagePath = HelperImage.getMediaPath(
											uri, null, null,
											ActivityImageChooseAdd.this);
									if (HelperFile.isSizeInLimit(HelperFile
											.getFileSize(imagePath))) {
										addImage(imagePath);
									} else {
										Toast.makeText(
												ActivityImageChooseAdd.this,
												"Maximum 20 MB file can be sent",
												Toast.LENGTH_SHORT).show();
									}
								} catch (RuntimeException e1) {
									Toast.makeText(
											getApplicationContext(),
											"Please select image",
											Toast.LENGTH_SHORT).show();
									ActivityImageChooseAdd.this.finish();
								}
							}
						});
					}
				} catch (java.lang.NoClassDefFoundError e) {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								String imagePath = HelperImage.getMediaPath(uri,
										null, null, ActivityImageChooseAdd.this);
								if (HelperFile.isSizeInLimit(HelperFile
										.getFileSize(imagePath))) {
									addImage(imagePath);
								} else {
									Toast.makeText(ActivityImageChooseAdd.this,
											"Maximum 20 MB file can be sent",
											Toast.LENGTH_SHORT).show();
								}
							} catch (RuntimeException e1) {
								Toast.makeText(getApplicationContext(),
										"Please select image",
										Toast.LENGTH_SHORT).show();
								ActivityImageChooseAdd.this.finish();
							}
						}
					});
				}
			} else if (imageChooseAddList.isEmpty()) {
				finish();
			}
			break;
		}
	}

	/**
	 * True when the URI's authority is the platform media provider's document authority. This is
	 * the only case in which onActivityResult queries the media store by _ID.
	 */
	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri
				.getAuthority());
	}

	/**
	 * Queues one picked file. It adds the file's message field and list entry, then builds its
	 * thumbnail and large view according to the MIME type. A file that is neither a picture nor
	 * a video is not queued.
	 */
	private void addImage(String imagePath) {
		String fileMimeType = HelperFile.getFileType(imagePath);
		if (!fileMimeType.contains("image") && !fileMimeType.contains("video")) {
			Toast.makeText(this, "Please select image", Toast.LENGTH_SHORT).show();
			return;
		}
		ImageChooseAdd imageChooseAdd = new ImageChooseAdd();

		// Adding edittext for message.
		LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
				screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The field is tagged with the file path, like the item's preview. InsertDB later reads
		// its text in list order.
		EditText editText = new EditText(this);
		editText.requestFocus();
		editText.setFocusable(true);
		editText.setEms(10);
		editText.setMaxLines(1);
		editText.setSingleLine(true);
		editText.setHint("Enter message");
		editText.setHintTextColor(ContextCompat.getColor(ActivityImageChooseAdd.this, android.R.color.white));
		editText.setTextColor(ContextCompat.getColor(ActivityImageChooseAdd.this, android.R.color.white));
		editText.setLayoutParams(editTextParams);
		editText.setTag(imagePath);
		// The message field joins the middle strip before any preview exists for the item.
		llEditText.addView(editText);
		imageChooseAdd.setEtMessage(editText);
		imageChooseAdd.setImagePath(imagePath);
		// The list entry is added before the item's thumbnail and preview, so the Send count
		// already includes it. For example, after a third pick the button reads Send (3).
		imageChooseAddList.add(imageChooseAdd);
		btnSend.setText("Send (" + imageChooseAddList.size() + ")");
		btnSend.setEnabled(true);
		btnSend.setBackgroundColor(Color.parseColor("#1d4c78"));
		// The add button leaves the thumbnail strip here and is put back after the new thumbnail,
		// which keeps it last. It is only put back while fewer than 20 items are queued.
		llImageSmall.removeView(ivAddImgSmall);
		if (fileMimeType != null && fileMimeType.contains("image")) {
			llImageSmall.removeView(ivAddImgSmall);
			// GIFs are detected by ".gif" anywhere in the path, not by MIME type. They get an
			// animated GifView thumbnail instead of a decoded bitmap.
			if (imagePath.contains(".gif")) {

				// This layout is added to show delete button on top right of
				// thumbnail
				RelativeLayout rlGifContainer = new RelativeLayout(
						ActivityImageChooseAdd.this);
				// A 75dp square with 10dp margins on every side. The same params object is given
				// to both the container and the GifView inside it.
				RelativeLayout.LayoutParams rlGifParams = new RelativeLayout.LayoutParams(
						(int) (75 * displayDensity + 0.5f),
						(int) (75 * displayDensity + 0.5f));
				rlGifParams.leftMargin = (int) (10 * displayDensity + 0.5f);
				rlGifParams.topMargin = (int) (10 * displayDensity + 0.5f);
				rlGifParams.rightMargin = (int) (10 * displayDensity + 0.5f);
				rlGifParams.bottomMargin = (int) (10 * displayDensity + 0.5f);

				rlGifContainer.setLayoutParams(rlGifParams);

				final GifView gifView = new GifView(
						ActivityImageChooseAdd.this);
				gifView.setLayoutParams(rlGifParams);
				gifView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
				// The thumbnail and its delete button share this path~N tag. The handlers split it
				// on "~" and keep the first part, which finds the item's preview, message field
				// and list entry by path.
				String strTag = imagePath + "~" + String.valueOf(imageTag++);
				gifView.setTag(strTag);

				rlGifContainer.addView(gifView);
				InputStream in = null;
				try {
					in = new BufferedInputStream(new FileInputStream(new File(imagePath)), 16384);
					in.mark(16384);
				} catch (FileNotFoundException e3) {
					e3.printStackTrace();
				}

			     Movie gifMovie = Movie.decodeStream(in);
			     gifView.setDecodedMovie(gifMovie, "multi_choice");

				final ImageView ivDeleteGif = new ImageView(
						ActivityImageChooseAdd.this);
				ivDeleteGif
						.setImageDrawable(ContextCompat.getDrawable(
								ActivityImageChooseAdd.this,
								R.drawable.ic_cs_action_delete));
				ivDeleteGif.setTag(strTag);
				RelativeLayout.LayoutParams ivDelParams = new RelativeLayout.LayoutParams(
						(int) (20 * displayDensity + 0.5f),
						(int) (20 * displayDensity + 0.5f));
				ivDelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				ivDelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				ivDeleteGif.setLayoutParams(ivDelParams);
				rlGifContainer.addView(ivDeleteGif);

				// delete image
				ivDeleteGif.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						// The removal is posted, so it runs after the current click dispatch
						// returns. It removes the thumbnail container, the first preview tagged
						// with this path together with the message field at that index, and the
						// first list entry with this path. If one file was queued twice, only one
						// copy goes. At zero items the Send button is greyed and disabled;
						// otherwise it is relabelled with the new count.
						llImageSmall.post(new Runnable() {
							@Override
							public void run() {
								String searchTag = (String) view.getTag();
								String[] arrTag = searchTag.split("~");
								String firstPart = arrTag[0];

								RelativeLayout rlGifSmallContainer = (RelativeLayout) view
										.getParent();
								llImageSmall.removeView(rlGifSmallContainer);

								// The scan stops at the first preview whose tag equals the path.
								// The message field removed is the one at that same index in the
								// middle strip.
								for (int i = 0; i < llImageLarge
										.getChildCount(); i++) {
									View view = llImageLarge.getChildAt(i);
									String tag = (String) view.getTag();
									if (firstPart.equals(tag)) {
										llImageLarge.removeView(view);
									}

									View viewTwo = llEditText.getChildAt(i);
									if (firstPart.equals(view.getTag())) {
										llEditText.removeView(viewTwo);
										break;
									}
								}
								Iterator<ImageChooseAdd> itr = imageChooseAddList
										.iterator();
								while (itr.hasNext()) {
									ImageChooseAdd cm = itr.next();
									if (cm.getImagePath().equals(firstPart)) {
										itr.remove();
										break;
									}
								}
								if(imageChooseAddList.size() == 0){
									btnSend.setText("Send");
									btnSend.setEnabled(false);
									btnSend.setBackgroundColor(ContextCompat.getColor(ActivityImageChooseAdd.this, R.color.gray));
								}else{
									btnSend.setEnabled(true);
									btnSend.setBackgroundColor(Color.parseColor("#1d4c78"));
									btnSend.setText("Send (" + imageChooseAddList.size() + ")");	
								}
								// addView throws when the child already has a parent, so the add
								// button is removed first. Adding it again puts it back at the
								// end, even if the 20-item cap had left it out.
								llImageSmall.removeView(ivAddImgSmall);								
								llImageSmall.addView(ivAddImgSmall);
							}
						});
					}
				});

				// Scrolls the preview and message strips to the item whose preview carries this
				// thumbnail's path.
				gifView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String searchTag = (String) view.getTag();
						String[] arrTag = searchTag.split("~");
						String firstPart = arrTag[0];

						int iIndex = 0;
						// iIndex stays 0 when no large view carries this path, so the click then
						// scrolls both strips to the first item; the large strip stays put while it
						// has no view yet.
						for (int i = 0; i < llImageLarge.getChildCount(); i++) {
							View childView = llImageLarge.getChildAt(i);
							String strImagePath = (String) childView.getTag();

							if (firstPart.equals(strImagePath)) {
								iIndex = llImageLarge.indexOfChild(childView);
								break;
							}
						}

						final int finalIndexToScroll = iIndex;
						// Posted so the scroll runs on a later pass of the main thread's queue.
						// The target offset is the child's left edge minus its left margin; for
						// example, a preview at left 1110 with a 30 px margin scrolls to 1080.
						hsvImageLarge.post(new Runnable() {
							@Override
							public void run() {
								View childToScrollToo = llImageLarge
										.getChildAt(finalIndexToScroll);
								if (childToScrollToo == null) {
									return;
								}
								LinearLayout.LayoutParams llParamsForChild = (LinearLayout.LayoutParams) childToScrollToo
										.getLayoutParams();
								int scrollToX = childToScrollToo.getLeft()
										- llParamsForChild.leftMargin;
								hsvImageLarge.smoothScrollTo(scrollToX, 0);
							}
						});
						// Uses the same index in the message strip, which assumes the fields and
						// the previews were appended in the same order.
						hsvEditText.post(new Runnable() {
							@Override
							public void run() {
								View childToScrollToo = llEditText
										.getChildAt(finalIndexToScroll);
								LinearLayout.LayoutParams llParamsForChild = (LinearLayout.LayoutParams) childToScrollToo
										.getLayoutParams();
								int scrollToX = childToScrollToo.getLeft()
										- llParamsForChild.leftMargin;
								hsvEditText.smoothScrollTo(scrollToX, 0);
							}
						});
					}
				});

				// Add thumbnail to the list.
				llImageSmall.addView(rlGifContainer);

			} else {

				// This layout is added to show delete button on top right of
				// thumbnail
				RelativeLayout rlImageContainer = new RelativeLayout(
						ActivityImageChooseAdd.this);
				// Still pictures get the same 75dp container layout as GIFs. The thumbnail is an
				// ImageView cropped to fill its square.
				RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
						(int) (75 * displayDensity + 0.5f),
						(int) (75 * displayDensity + 0.5f));
				rlParams.leftMargin = (int) (10 * displayDensity + 0.5f);
				rlParams.topMargin = (int) (10 * displayDensity + 0.5f);
				rlParams.rightMargin = (int) (10 * displayDensity + 0.5f);
				rlParams.bottomMargin = (int) (10 * displayDensity + 0.5f);

				rlImageContainer.setLayoutParams(rlParams);

				final ImageView ivThumb = new ImageView(
						ActivityImageChooseAdd.this);
				ivThumb.setLayoutParams(rlParams);
				ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				String strTag = imagePath + "~" + String.valueOf(imageTag++);
				ivThumb.setTag(strTag);

				rlImageContainer.addView(ivThumb);

				// Load a downsampled thumbnail.
				ivThumb.setImageBitmap(HelperImage.decodeSampledBitmapFromResource(imagePath, 150, 150));

				final ImageView ivDeleteImage = new ImageView(
						ActivityImageChooseAdd.this);
				ivDeleteImage
						.setImageDrawable(ContextCompat.getDrawable(
								ActivityImageChooseAdd.this,
								R.drawable.ic_cs_action_delete));
				ivDeleteImage.setTag(strTag);
				RelativeLayout.LayoutParams ivDelParams = new RelativeLayout.LayoutParams(
						(int) (20 * displayDensity + 0.5f),
						(int) (20 * displayDensity + 0.5f));
				ivDelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				ivDelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				ivDeleteImage.setLayoutParams(ivDelParams);
				rlImageContainer.addView(ivDeleteImage);

				// delete image
				ivDeleteImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						// Same removal as the GIF thumbnail's delete button: the thumbnail
						// container, the matching preview and message field, and the first list
						// entry with this path. The Send label and the add button are then
						// refreshed.
						llImageSmall.post(new Runnable() {
							@Override
							public void run() {
								String searchTag = (String) view.getTag();
								String[] arrTag = searchTag.split("~");
								String firstPart = arrTag[0];

								RelativeLayout rlImageSmallContainer = (RelativeLayout) view
										.getParent();
								llImageSmall.removeView(rlImageSmallContainer);

								for (int i = 0; i < llImageLarge
										.getChildCount(); i++) {
									View view = llImageLarge.getChildAt(i);
									String tag = (String) view.getTag();
									if (firstPart.equals(tag)) {
										llImageLarge.removeView(view);
									}

									View viewTwo = llEditText.getChildAt(i);
									if (firstPart.equals(view.getTag())) {
										llEditText.removeView(viewTwo);
										break;
									}
								}
								Iterator<ImageChooseAdd> itr = imageChooseAddList
										.iterator();
								while (itr.hasNext()) {
									ImageChooseAdd cm = itr.next();
									if (cm.getImagePath().equals(firstPart)) {
										itr.remove();
										break;
									}
								}				
								if(imageChooseAddList.size() == 0){
									btnSend.setText("Send");
									btnSend.setEnabled(false);
									btnSend.setBackgroundColor(ContextCompat.getColor(ActivityImageChooseAdd.this, R.color.gray));
								}else{
									btnSend.setEnabled(true);
									btnSend.setBackgroundColor(Color.parseColor("#1d4c78"));
									btnSend.setText("Send (" + imageChooseAddList.size() + ")");	
								}
								llImageSmall.removeView(ivAddImgSmall);								
								llImageSmall.addView(ivAddImgSmall);
							}
						});
					}
				});

				// Same scroll lookup as the GIF thumbnail click, with the index defaulting to 0
				// when no preview carries the path.
				ivThumb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String searchTag = (String) view.getTag();
						String[] arrTag = searchTag.split("~");
						String firstPart = arrTag[0];
						int iIndex = 0;
						for (int i = 0; i < llImageLarge.getChildCount(); i++) {
							View childView = llImageLarge.getChildAt(i);
							String strImagePath = (String) childView.getTag();
							if (firstPart.equals(strImagePath)) {
								iIndex = llImageLarge.indexOfChild(childView);
								break;
							}
						}

						final int finalIndexToScroll = iIndex;
						hsvImageLarge.post(new Runnable() {
							@Override
							public void run() {
								View childToScrollToo = llImageLarge
										.getChildAt(finalIndexToScroll);
								if (childToScrollToo == null) {
									return;
								}
								LinearLayout.LayoutParams llParamsForChild = (LinearLayout.LayoutParams) childToScrollToo
										.getLayoutParams();
								int scrollToX = childToScrollToo.getLeft()
										- llParamsForChild.leftMargin;
								hsvImageLarge.smoothScrollTo(scrollToX, 0);
							}
						});
						hsvEditText.post(new Runnable() {
							@Override
							public void run() {
								View childToScrollToo = llEditText
										.getChildAt(finalIndexToScroll);
								LinearLayout.LayoutParams llParamsForChild = (LinearLayout.LayoutParams) childToScrollToo
										.getLayoutParams();
								int scrollToX = childToScrollToo.getLeft()
										- llParamsForChild.leftMargin;
								hsvEditText.smoothScrollTo(scrollToX, 0);
							}
						});
					}
				});

				// Add thumbnail to the list.
				llImageSmall.addView(rlImageContainer);

			}

			// The large preview goes through loadBitmap, keyed by imageTag. That counter was
			// already incremented for this item's thumbnail tag, so the first item's thumbnail is
			// tagged path~0 and its preview is cached under "1". The new view is not attached
			// here. BitmapWorkerTask appends it to the preview strip when decoding ends, so a
			// preview can arrive after later picks.
			if (imagePath.contains(".gif")) {
				GifView ivLarge = new GifView(ActivityImageChooseAdd.this);
				loadBitmap(imageTag, imagePath, ivLarge, null);
			} else {
				ImageView ivLarge = new ImageView(ActivityImageChooseAdd.this);
				loadBitmap(imageTag, imagePath, ivLarge, null);
			}
			addedMediaCount++;
			// At 20 queued items the add button is not put back, which blocks further picks until
			// an item is deleted.
			if (imageChooseAddList.size() < 20) {
				llImageSmall.addView(ivAddImgSmall);
			}
		} else if (fileMimeType != null && fileMimeType.contains("video")) {

			// This layout is added to show delete button on top right of
			// thumbnail
			RelativeLayout rlVideoContainer = new RelativeLayout(
					ActivityImageChooseAdd.this);
			// Video thumbnails use the same 75dp container, cropped to fill. The image comes from
			// a Base64 string produced by HelperImage.
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
					(int) (75 * displayDensity + 0.5f),
					(int) (75 * displayDensity + 0.5f));
			rlParams.leftMargin = (int) (10 * displayDensity + 0.5f);
			rlParams.topMargin = (int) (10 * displayDensity + 0.5f);
			rlParams.rightMargin = (int) (10 * displayDensity + 0.5f);
			rlParams.bottomMargin = (int) (10 * displayDensity + 0.5f);

			rlVideoContainer.setLayoutParams(rlParams);

			final ImageView ivThumb = new ImageView(
					ActivityImageChooseAdd.this);
			ivThumb.setLayoutParams(rlParams);
			ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String strTag = imagePath + "~" + String.valueOf(imageTag++);
			ivThumb.setTag(strTag);

			rlVideoContainer.addView(ivThumb);

			// Decode the Base64 encoded video thumbnail.
			Bitmap thumbnail = null;
			// When no encoded thumbnail is returned, the bitmap stays null, and both the thumbnail
			// and the large preview show no image.
			String encoded = HelperImage.getStringEncodedThumbnail(imagePath, 20, 20);
			if(encoded != null){
				byte[] decodedString = Base64.decode(encoded, Base64.DEFAULT);
				thumbnail = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			}
     		ivThumb.setImageBitmap(thumbnail);

			final ImageView ivDeleteImage = new ImageView(
					ActivityImageChooseAdd.this);
			ivDeleteImage.setImageDrawable(ContextCompat.getDrawable(
					ActivityImageChooseAdd.this, R.drawable.ic_cs_action_delete));
			ivDeleteImage.setTag(strTag);
			RelativeLayout.LayoutParams ivDelParams = new RelativeLayout.LayoutParams(
					(int) (20 * displayDensity + 0.5f),
					(int) (20 * displayDensity + 0.5f));
			ivDelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			ivDelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			ivDeleteImage.setLayoutParams(ivDelParams);
			rlVideoContainer.addView(ivDeleteImage);

			// delete image
			ivDeleteImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Same removal and refresh as the picture delete buttons, applied to this
					// video's thumbnail container, preview, message field and list entry.
					llImageSmall.post(new Runnable() {
						@Override
						public void run() {
							String searchTag = (String) view.getTag();
							String[] arrTag = searchTag.split("~");
							String firstPart = arrTag[0];

							RelativeLayout rlVideoSmallContainer = (RelativeLayout) view
									.getParent();
							llImageSmall.removeView(rlVideoSmallContainer);

							for (int i = 0; i < llImageLarge
									.getChildCount(); i++) {
								View view = llImageLarge.getChildAt(i);
								String tag = (String) view.getTag();
								if (firstPart.equals(tag)) {
									llImageLarge.removeView(view);
								}

								View viewTwo = llEditText.getChildAt(i);
								if (firstPart.equals(view.getTag())) {
									llEditText.removeView(viewTwo);
									break;
								}
							}
							Iterator<ImageChooseAdd> itr = imageChooseAddList
									.iterator();
							while (itr.hasNext()) {
								ImageChooseAdd cm = itr.next();
								if (cm.getImagePath().equals(firstPart)) {
									itr.remove();
									break;
								}
							}
							if(imageChooseAddList.size() == 0){
								btnSend.setText("Send");
								btnSend.setEnabled(false);
								btnSend.setBackgroundColor(ContextCompat.getColor(ActivityImageChooseAdd.this, R.color.gray));
							}else{
								btnSend.setText("Send (" + imageChooseAddList.size() + ")");
								btnSend.setEnabled(true);
								btnSend.setBackgroundColor(Color.parseColor("#1d4c78"));
							}					
							llImageSmall.removeView(ivAddImgSmall);
							llImageSmall.addView(ivAddImgSmall);
						}
					});
				}
			});

			// Same scroll lookup as the picture thumbnails. The matched path and each compared
			// preview tag are also printed to standard output.
			ivThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String searchTag = (String) view.getTag();
					String[] arrTag = searchTag.split("~");
					String firstPart = arrTag[0];
					System.out.println("image path : " + firstPart);
					int iIndex = 0;
					for (int i = 0; i < llImageLarge.getChildCount(); i++) {
						View childView = llImageLarge.getChildAt(i);
						String strImagePath = (String) childView.getTag();
						System.out.println("small : " + arrTag[0] + " large : "
								+ strImagePath);
						if (arrTag[0].equals(strImagePath)) {
							iIndex = llImageLarge.indexOfChild(childView);
							break;
						}
					}

					final int finalIndexToScroll = iIndex;
					hsvImageLarge.post(new Runnable() {
						@Override
						public void run() {
							View childToScrollToo = llImageLarge
									.getChildAt(finalIndexToScroll);
							LinearLayout.LayoutParams llParamsForChild = (LinearLayout.LayoutParams) childToScrollToo
									.getLayoutParams();
							int scrollToX = childToScrollToo.getLeft()
									- llParamsForChild.leftMargin;
							hsvImageLarge.smoothScrollTo(scrollToX, 0);
						}
					});
					hsvEditText.post(new Runnable() {
						@Override
						public void run() {
							View childToScrollToo = llEditText
									.getChildAt(finalIndexToScroll);
							LinearLayout.LayoutParams llParamsForChild = (LinearLayout.LayoutParams) childToScrollToo
									.getLayoutParams();
							int scrollToX = childToScrollToo.getLeft()
									- llParamsForChild.leftMargin;
							hsvEditText.smoothScrollTo(scrollToX, 0);
						}
					});
				}
			});

			// Add thumbnail to the list.
			llImageSmall.addView(rlVideoContainer);

			// Add video, play button below

			ImageView ivLarge;
			// The video preview is built at once: a full-width FrameLayout holding a 200dp
			// thumbnail, with a 100dp play icon centred over it. It is tagged with the path and
			// appended directly to the preview strip.
			FrameLayout rlMainVid = new FrameLayout(
					ActivityImageChooseAdd.this);
			FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(
					screenWidth, FrameLayout.LayoutParams.MATCH_PARENT);
			flParams.gravity = Gravity.CENTER;

			rlMainVid.setLayoutParams(flParams);

			FrameLayout.LayoutParams flImgParams = new FrameLayout.LayoutParams(
					(int) (200 * displayDensity + 0.5f),
					(int) (200 * displayDensity + 0.5f));
			flImgParams.gravity = Gravity.CENTER;
			ivLarge = new ImageView(ActivityImageChooseAdd.this);
			ivLarge.setLayoutParams(flImgParams);
			ivLarge.setImageBitmap(thumbnail);
			ivLarge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
		    			Intent intent=new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(imagePath));
		    	    	intent.setDataAndType(Uri.parse("file:///" + imagePath), fileMimeType);
		    	    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);	
		    	    	startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(ActivityImageChooseAdd.this, "No application found to open this file !!!", Toast.LENGTH_LONG).show();
					}				
				}

			});
			rlMainVid.addView(ivLarge);

			FrameLayout.LayoutParams flImgPlayerParams = new FrameLayout.LayoutParams(
					(int) (100 * displayDensity + 0.5f),
					(int) (100 * displayDensity + 0.5f));
			flImgPlayerParams.gravity = Gravity.CENTER;
			ImageView ivPlayer = new ImageView(ActivityImageChooseAdd.this);
			ivPlayer.setLayoutParams(flImgPlayerParams);
			ivPlayer.setBackgroundResource(R.drawable.video_play_fill);
			ivPlayer.setScaleType(ImageView.ScaleType.CENTER);

			rlMainVid.addView(ivPlayer);
			rlMainVid.setTag(imagePath);
			llImageLarge.addView(rlMainVid);

			// Posted so that all three strips scroll to their right end after the new views are
			// laid out, bringing the new item into view.
			hsvImageSmall.post(new Runnable() {
				@Override
				public void run() {
					hsvEditText.fullScroll(View.FOCUS_RIGHT);
					hsvImageSmall.fullScroll(View.FOCUS_RIGHT);
					hsvImageLarge.fullScroll(View.FOCUS_RIGHT);
				}
			});
			addedMediaCount++;
			// Same 20-item cap on the add button as for pictures.
			if (imageChooseAddList.size() < 20) {
				llImageSmall.addView(ivAddImgSmall);
			}
		}
	}

	// --[ Memory cache ]
	// Called in doInBackground() to add Bitmap or GIF in memory cache.
	public void addObjectToCache(String key, Object object) {
		// Stores only when the key is absent, so an existing entry is never replaced. A file
		// that could not be decoded gives null, which the cache does not take.
		if (object != null && getObjectFromCache(key) == null) {
			cache.put(key, object);
		}
	}

	// Returns the cached Bitmap or GIF for the key, or null.
	public Object getObjectFromCache(String key) {
		return cache.get(key);
	}

	// Loads Bitmap or GIF from memory cache, or starts a task to decode it, & displays it in imageview.
	public void loadBitmap(long iIndex, String imagePath, ImageView imageView, Bitmap defBitmap) {
	    // A cache hit shows the object at once, cast by view type: a GifView expects a Movie, any
	    // other ImageView a Bitmap. On a miss the view gets an AsyncDrawable that links it to its
	    // new task, so a later load into the same view can find and cancel that task. A null
	    // defBitmap, as the callers here pass, leaves the placeholder blank.
	    final Object cacheObject = getObjectFromCache(String.valueOf(iIndex));
	    if (cacheObject != null) {
	        if(imageView instanceof GifView){
	        	((GifView) imageView).setDecodedMovie((Movie) cacheObject, "multi_choice_large");
	        } else {
	        	imageView.setImageBitmap((Bitmap) cacheObject);
	        }
	    } else {
	        if (cancelPotentialWork(imagePath, imageView)) {
	            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
	            final AsyncDrawable asyncDrawable = new AsyncDrawable(imagePath, defBitmap, task);
	            imageView.setImageDrawable(asyncDrawable);
	            task.execute(imagePath, String.valueOf(iIndex));
	        }
	    }
	}

	/**
	 * Returns false only when the view already has a task for this same path, so no duplicate work
	 * starts. A task for another path is cancelled and true is returned. A task whose
	 * doInBackground has not started still has a null path, so it is cancelled too. A view with no
	 * pending task gives true.
	 */
	public static boolean cancelPotentialWork(String imagePath, ImageView imageView) {
	    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
	    if (bitmapWorkerTask != null) {
	        final String bitmapData = bitmapWorkerTask.imagePath;
	        if (bitmapData == null || !bitmapData.equals(imagePath)) {
	            bitmapWorkerTask.cancel(true);
	        } else {
	            return false;
	        }
	    }
	    return true;
	}

	/**
	 * Finds the task through the view's current drawable. A null view, or a drawable that is not
	 * an AsyncDrawable, gives null.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
	    if (imageView != null) {
	        final Drawable drawable = imageView.getDrawable();
	        if (drawable instanceof AsyncDrawable) {
	            final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	            return asyncDrawable.getBitmapWorkerTask();
	        }
	    }
	    return null;
	}

	/**
	 * Placeholder drawable that shows defBitmap and holds only a weak reference to the task
	 * loading into its view. The imagePath argument is not stored.
	 */
	class AsyncDrawable extends BitmapDrawable {
	    private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

	    public AsyncDrawable(String imagePath, Bitmap defBitmap, BitmapWorkerTask bitmapWorkerTask) {
	        super(getResources(), defBitmap);
	        bitmapWorkerTaskReference =
	            new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
	    }

	    public BitmapWorkerTask getBitmapWorkerTask() {
	        return bitmapWorkerTaskReference.get();
	    }
	}

	/**
	 * Decodes one large preview in the background. If the task still owns its view, it then sizes
	 * that view and appends it to the preview strip. Its parameters are the file path and the
	 * cache key.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Object> {
	    private WeakReference<ImageView> imageViewReference;
	    private String imagePath = null;
	    private ImageView imageView = null;

	    public BitmapWorkerTask(ImageView imageView) {
	    	// A GifView starts with its movie cleared, so nothing is drawn until decoding ends.
	    	if(imageView instanceof GifView){
	    		((GifView) imageView).setDecodedMovie(null, null);
	    	}
	    	this.imageView = imageView;
	    }

	    @Override
	    protected Object doInBackground(String... params) {
	        // The path is recorded only once the task starts running. cancelPotentialWork compares
	        // against this value.
	        imagePath = params[0];
	        String cacheKey = params[1];
	        Object mediaObject = null;
	        Bitmap bitmap = null;
	        Movie movie = null;
	        // As with thumbnails, ".gif" in the path selects Movie decoding. Other files are
	        // decoded with the screen size as the target. Either result is cached under the key; a
	        // null result is not stored.
	        if(imagePath.contains(".gif")){
				InputStream in = null;
				try {
					in = new BufferedInputStream(new FileInputStream(new File(imagePath)), 16384);
					in.mark(16384);
				} catch (FileNotFoundException e3) {
					e3.printStackTrace();
				}
			     movie = Movie.decodeStream(in);
	        	 
	        	 addObjectToCache(cacheKey, movie);
	        	 mediaObject = movie;
	        } else {
	            bitmap = HelperImage.decodeSampledBitmapFromResource(imagePath, screenWidth, screenHeight);
	            addObjectToCache(cacheKey, bitmap);
	            mediaObject = bitmap;
	        }
	        return mediaObject;
	    }

	    @Override
	    protected void onPostExecute(Object mediaObject) {
	        // A cancelled task drops its result, so it changes no view.
	        if (isCancelled()) {
	        	mediaObject = null;
	        }
	        imageViewReference = new WeakReference<ImageView>(imageView);
	        if (imageViewReference != null && mediaObject != null) {
	            final ImageView imageView = imageViewReference.get();
	            final BitmapWorkerTask bitmapWorkerTask =
	                    getBitmapWorkerTask(imageView);
	            // The view is touched only while this task is still the one its AsyncDrawable
	            // names, which discards the results of superseded loads.
	            if (this == bitmapWorkerTask && imageView != null) {
	        	    if(imageView instanceof GifView){
						Movie gifMovie = (Movie) mediaObject;
						// A GIF preview is the screen width minus 20dp, with 10dp margins on every
						// side. At width 1080 and density 3.0 this is 1080 - 60.5, truncated to
						// 1019 px.
						LinearLayout.LayoutParams gifViewParams = new LinearLayout.LayoutParams(
								(int) (screenWidth - (20 * displayDensity + 0.5f)), LinearLayout.LayoutParams.MATCH_PARENT);
						gifViewParams.leftMargin = (int) (10 * displayDensity + 0.5f);
						gifViewParams.rightMargin = (int) (10 * displayDensity + 0.5f);
						gifViewParams.topMargin = (int) (10 * displayDensity + 0.5f);
						gifViewParams.bottomMargin = (int) (10 * displayDensity + 0.5f);
						imageView.setLayoutParams(gifViewParams);
						imageView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
						((GifView) imageView).setDecodedMovie(gifMovie, "multi_choice");						
	        	    } else {
		        		final Bitmap bitmap = (Bitmap) mediaObject;
		        		LinearLayout.LayoutParams imageViewParams;
		        		int bitmapWidth = bitmap.getWidth();
		        		// Bitmaps wider than the screen get the screen width minus 10dp, with 10dp
		        		// side margins. Narrower ones are centred with equal side margins; for
		        		// example, 800 px on a 1080 px screen gets 140 px on each side.
		        		if (bitmapWidth > screenWidth) {
		        			System.out.println("InsideIf");
		        			imageViewParams = new LinearLayout.LayoutParams(
		        					(int) (screenWidth - (10 * displayDensity + 0.5f)), LinearLayout.LayoutParams.MATCH_PARENT);
		        			imageViewParams.leftMargin = (int) (10 * displayDensity + 0.5f);
		        			imageViewParams.rightMargin = (int) (10 * displayDensity + 0.5f);
		        		} else {
		        			System.out.println("OutsideIf");
		        			imageViewParams = new LinearLayout.LayoutParams(
		        					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		        			imageViewParams.leftMargin = (screenWidth - bitmapWidth) / 2;
		        			imageViewParams.rightMargin = (screenWidth - bitmapWidth) / 2;
		        		}
		        		imageViewParams.topMargin = (int) (15 * displayDensity + 0.5f);
		        		imageViewParams.bottomMargin = (int) (15 * displayDensity + 0.5f);
		        		imageView.setLayoutParams(imageViewParams);
		        		imageView.setImageBitmap(bitmap);
	        	    }
	            	// The plain path tag, without the ~N suffix, is what the thumbnail and delete
	            	// handlers match. The view joins the strip only here, so a failed or cancelled
	            	// decode leaves the item without a preview.
	            	imageView.setTag(imagePath);
	                llImageLarge.addView(imageView);
	                
					// Posted so that both the thumbnail and preview strips scroll to their right
					// end after the new preview is laid out.
					hsvImageSmall.post(new Runnable() {
						@Override
						public void run() {
							hsvImageSmall.fullScroll(View.FOCUS_RIGHT);
							hsvImageLarge.fullScroll(View.FOCUS_RIGHT);
						}
					});
	            }
	        }
	    }
	}
	// --[ /Memory cache ]

	private class InsertDB extends AsyncTask<String, Void, Void> {

		/**
		 * Formatted in onPreExecute from the current time, day first, down to milliseconds.
		 */
		String strTimestamp = null;
		/**
		 * Holds the id returned by the most recent insert; each item overwrites it.
		 */
		long lastInsertID = 0;
		ProgressDialog pd = null;
		List<String> listMessages = new ArrayList<String>();
		/**
		 * Shows a spinner that cannot be dismissed, then copies every message text while still on
		 * the main thread, because doInBackground must not read the EditTexts.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ActivityImageChooseAdd.this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Please wait...");
			pd.setCancelable(false);
			pd.show();
			strTimestamp = new SimpleDateFormat(
					"ddMMyyyyhhmmssSSS", Locale.getDefault())
					.format(new Date());
			// One string is added per list entry, in list order, so listMessages lines up with
			// imageChooseAddList by position.
			for(ImageChooseAdd image : imageChooseAddList){
				String text = image.getEtMessage().getText().toString();
				if(text != null){
					listMessages.add(text);
				} else {
					listMessages.add("");
				}
			}			
		}

		/**
		 * Inserts one FILE message per queued item for the peer held in ActivityChat.chatWith. The
		 * MIME type from HelperFile decides the branch. An item that is neither a picture nor a
		 * video inserts nothing but still advances the message index.
		 */
		@Override
		protected Void doInBackground(String... params) {
			int messageIndex = 0;
			for(ImageChooseAdd image : imageChooseAddList){
				String imagePath = image.getImagePath();
				if(imagePath != null){
					String filemimeType = HelperFile.getFileType(imagePath);
					String message = listMessages.get(messageIndex);
				    if(filemimeType.contains("image")){
						// Non-GIF pictures are first copied and compressed into the Sent folder
						// under a timestamped name, and the message refers to that copy. GIFs keep
						// their original path.
						if(!filemimeType.contains("gif")){
							String sentFileName = HelperFile.createTimestampFileName(imagePath.substring(imagePath.lastIndexOf("/")+1));
					    	try {
								imagePath = HelperImage.copyCompressImage(imagePath, 
										Environment.getExternalStorageDirectory() + "/Qive/Media/Qive Images/Sent/", 
										sentFileName, ActivityImageChooseAdd.this);
							} catch (IOException e) {
								e.printStackTrace();
								imagePath = null;
							}
						}
						// The thumbnail and size are taken from the path that will be stored,
						// which for non-GIF pictures is the compressed copy.
						String encoded = HelperImage.getStringEncodedThumbnail(imagePath, 20, 20);
						String fileSize = HelperFile.getFileSize(imagePath);
					    MessageInsert msgInsert = new MessageInsert(ActivityImageChooseAdd.this);
					    lastInsertID = msgInsert.insertMessage(ActivityChat.chatWith, "FILE", message, imagePath, fileSize, encoded, null, null, null, null, null);	    
					    
				    }else if(filemimeType.contains("video")){
				    	
						String strVideoTimeDuration = null;
						String encoded = null;
						try{
							// A NullPointerException from the thumbnail helper is treated as
							// meaning no thumbnail, so encoded stays null.
							encoded = HelperImage.getStringEncodedThumbnail(imagePath, 0, 0);
						}catch(NullPointerException e){
							// No thumbnail available for this video
						}
				    	
				    	MediaPlayer mp = MediaPlayer.create(ActivityImageChooseAdd.this, Uri.parse(imagePath));	
						// A video the player cannot open goes without a duration.
						if (mp != null) {
							long imageDuration = mp.getDuration();
							// The duration in milliseconds is reduced modulo one hour, then split
							// into minutes and seconds as mm:ss. For example, 3725000 ms leaves
							// 125000, which gives "02:05"; the hour is dropped.
							long queryDuration = imageDuration % (1000 * 60 * 60);
							int minutes = (int) (queryDuration / (1000 * 60));
							int seconds = (int) ((queryDuration % (1000 * 60)) / 1000);
							strVideoTimeDuration = String.format("%02d:%02d", minutes, seconds);
							// The player is released right after its duration is read.
							mp.reset();
							mp.release();
						}
						
						String fileSize = HelperFile.getFileSize(imagePath);
						MessageInsert msgInsert = new MessageInsert(ActivityImageChooseAdd.this);
						lastInsertID = msgInsert.insertMessage(ActivityChat.chatWith, "FILE", message, imagePath, fileSize, encoded, strVideoTimeDuration, null, null, null, null);
				    }
					messageIndex++;
				}
			}
			return null;
	    }

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			ActivityImageChooseAdd.this.finish();
			Intent intentChat = new Intent(ActivityImageChooseAdd.this, ActivityChat.class);
			intentChat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentChat.putExtra("userJid", ActivityChat.chatWith);
			intentChat.putExtra("SendRequest", true);
			intentChat.putExtra("intent_started_from", "activity_image_choose_add");
			startActivity(intentChat);
		}
	}
}
