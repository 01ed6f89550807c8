/*
 * Lets the user set the time, place, title and story of a picture event, then either passes the
 * data on to ShowComposingActivity or sends it straight to the events API. onCreate binds the
 * views and reads the token and user id from preferences. loadIntentData then fills the fields
 * according to the launch mode: 1 is a new picture with family members, 2 is members without a
 * picture, and 3 edits an existing event. The finish menu item builds a PictureBean and, by the
 * same mode, starts the next screen, posts one create request per member, or sends an update.
 * Network callbacks run on OkHttp threads and report to ResultHandler with a what code: 1 success,
 * 0 server message, -1 network failure, 2 place suggestions.
 */
package com.sys.sysphoto.activity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.model.EventBean;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.model.PictureBean;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, touch and text listener, so onClick and onTouch receive events
 * from several views and must switch on the view id.
 */
public class EditPictureActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Created in onCreate and dismissed by every result outcome in ResultHandler except
	 * suggestions.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Constructed with the activity on the main thread, so its Looper is the main one and
	 * handleMessage may touch views even though replies arrive on OkHttp worker threads.
	 */
	private final ResultHandler resultHandler = new ResultHandler(this);
	/**
	 * Holds the ARGS_INTENT extra, or -1 when it is missing; with -1 no fields are loaded, and the
	 * finish item fills a bean but does nothing with it.
	 */
	private int launchMode;
	private TextView timeView;
	private EditText titleView;
	private EditText storyView;
	private ImageView pictureView;
	private AutoCompleteTextView placeView;
	// intent data
	private List<FamilyMember> familyMembers;
	/**
	 * Null unless the intent carries a picture path; in mode 3, null means the event is updated
	 * directly instead of being composed again.
	 */
	private String picturePath;
	/**
	 * Only set in mode 3, where finishing reads its personId, eventId and pictureId, so finishing
	 * in that mode requires it.
	 */
	private EventBean event;
	/**
	 * Both default to the empty string when the preference is absent, and that value is then sent
	 * as is.
	 */
	private String accessToken;
	private String userId;
	public int eventPosition;

	/**
	 * init Views
	 */
	//初始化并绑定View，添加监听器
	private void initViews() {
		// Must run after setContentView and before loadIntentData, which writes into these views.
		timeView = (TextView) findViewById(R.id.story_time_tv);
		placeView = (AutoCompleteTextView) findViewById(R.id.story_place_et);  //自动完成文本编辑框 用于输入提示
		titleView = (EditText) findViewById(R.id.story_writeTitle_et);
		storyView = (EditText) findViewById(R.id.story_writeStory_et);
		pictureView = (ImageView) findViewById(R.id.edit_iv);
		// The time field opens a date picker on click. The three text fields only switch icon and
		// hint color on touch, and only the place field also starts suggestion lookups.
		timeView.setOnClickListener(this);    //时间textview
		placeView.setOnTouchListener(this);
		placeView.addTextChangedListener(this);  //文本变化监听器
		titleView.setOnTouchListener(this);
		storyView.setOnTouchListener(this);
	}
    //根据启动类型进行数据初始化; 获取intent的数据
	private void loadIntentData() {
		Intent intent = getIntent();
		// The mode chosen here also drives onOptionsItemSelected when the user finishes.
		launchMode = intent.getIntExtra("ARGS_INTENT", -1);
		switch (launchMode) {
		// Mode 1: a new picture for a set of members, decoded with sampling to the size ImageUtils
		// reports for pictureView.
		case 1:
			familyMembers = intent.getParcelableArrayListExtra("ArgFamilyMember");
			picturePath = intent.getStringExtra("yi_picture_path");
			if (picturePath != null) {
				ImageUtils.ImageSize size = ImageUtils.getImageViewSize(pictureView);
				Bitmap bitmap = ImageUtils.decodeSampledBitmap(new File(picturePath), size.width, size.height, false);
				pictureView.setImageBitmap(bitmap);
			}
			break;
		// Mode 2: members only, with no picture, so finishing creates events directly.
		case 2:
			familyMembers = intent.getParcelableArrayListExtra("ArgFamilyMember");
			break;
		case 3:
			// Mode 3: the date is rebuilt as year-month-day so updateEvent can split it on '-';
			// year 2015, month 7, day 3 gives "2015-7-3".
			event = (EventBean) intent.getSerializableExtra("ARG_EVENT");
			if (event != null) {
				timeView.setText(event.startYear+"-"+event.startMonth+"-"+event.startDay);
				// setText here fires onTextChanged, so a prefilled place also triggers a
				// suggestion request.
				placeView.setText(event.location);
				titleView.setText(event.title);
				storyView.setText(event.description);
			}
			// An edit may bring a replacement picture, and its presence later decides between a
			// direct update and ShowComposingActivity.
			picturePath = intent.getStringExtra("yi_picture_path");
			if (picturePath != null) {
				ImageUtils.ImageSize size = ImageUtils.getImageViewSize(pictureView);
				Bitmap bitmap = ImageUtils.decodeSampledBitmap(new File(picturePath), size.width, size.height, false);
				pictureView.setImageBitmap(bitmap);
			}
			eventPosition = intent.getIntExtra("eventPosition", -1);
			break;
		default:
			break;
		}
	}

	//点击时恢复所有icon为非选中状态
	private void resetIcons() {
		((ImageView) findViewById(R.id.story_time_iv)).setImageResource(R.drawable.time_nor);
		((ImageView) findViewById(R.id.story_place_iv)).setImageResource(R.drawable.location_nor);
		((ImageView) findViewById(R.id.story_writeTitle_iv)).setImageResource(R.drawable.story_title_nor);
		((ImageView) findViewById(R.id.story_writeStory_iv)).setImageResource(R.drawable.write_story_nor);
	}
	//恢复提示文字颜色
	private void resetHintColors()
	{
		// Opaque hint color for fields that are not selected; onTouch gives the touched field the
		// same color with alpha 0x66.
		placeView.setHintTextColor(0xFF6F7E95);
		titleView.setHintTextColor(0xFF6F7E95);
		storyView.setHintTextColor(0xFF6F7E95);
	}

	/**
	 * update 更新一个事件
	 */
	public void updateEvent(PictureBean pictureBean) {
		progressDialog.setMessage(getString(R.string.upload_data));
		// Expects three '-'-separated parts: "2016-9-12" gives startYear 2016, startMonth 9 and
		// startDay 12, and fewer parts throw ArrayIndexOutOfBoundsException.
		String[] date = pictureBean.date.split("-");
		FormBody plainBody = new FormBody.Builder().add("userId", userId)
				.add("personId", pictureBean.personId).add("category", "app")
				.add("startYear", date[0]).add("startMonth", date[1]).add("startDay", date[2])
				.add("location", pictureBean.location).add("title", pictureBean.title)
				.add("description", pictureBean.description).build();
		// The event id in the path addresses the existing event, and the User-Agent is replaced by
		// app and system info from AppConfig.
		Request request = new Request.Builder().url(AppConfig.serverUrl + "/api/v2/events/" + pictureBean.eventId)
				.removeHeader("User-Agent").addHeader("User-Agent",
						AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
				.header("authorization", accessToken).put(plainBody).build();
		// Each request takes its own pooled Message, because a Message can be sent only once.
		final Message message = Message.obtain();
		OkHttpClient okHttpClient = new OkHttpClient();
		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read fully on the worker thread; success true maps to what 1,
				// otherwise the server's msg is shown through what 0.
				final String responseString = response.body().string();
				try {
					JSONObject jsonObject = new JSONObject(responseString);
					if (jsonObject.getBoolean("success")) {
						message.what = 1;
						resultHandler.sendMessage(message);
					} else {
						message.what = 0;
						message.obj = jsonObject.getString("msg");
						resultHandler.sendMessage(message);
					}
				} catch (JSONException e) {
					// An unparsable body is told like a network failure.
					e.printStackTrace();
					onFailure(call, new IOException(e));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				// A network failure maps to what -1 with the generic error string.
				message.what = -1;
				message.obj = getString(R.string.error);
				resultHandler.sendMessage(message);
			}
		});
	}

	/**
	 * add 添加一个事件
	 */
	public void createEventForPerson(PictureBean pictureBean, String id) {
		// Builds the same form as updateEvent except that personId comes from the argument, so
		// mode 2 can call this once per member with one bean.
		String[] date = pictureBean.date.split("-");
		FormBody plainBody = new FormBody.Builder().add("userId", userId)
				.add("personId", id).add("category", "app")
				.add("startYear", date[0]).add("startMonth", date[1]).add("startDay", date[2])
				.add("location", pictureBean.location).add("title", pictureBean.title)
				.add("description", pictureBean.description).build();
		// A POST to the collection URL creates a new event rather than addressing one by id.
		Request request = new Request.Builder().url(AppConfig.serverUrl + "/api/v2/events")
				.removeHeader("User-Agent")
				.addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
				.header("authorization", accessToken)
				.post(plainBody).build();

		// Each call's reply reaches the handler on its own, and a what 1 from any of them finishes
		// the activity.
		final Message message = Message.obtain();
		OkHttpClient okHttpClient = new OkHttpClient();
		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String responseString = response.body().string();
				try {
					JSONObject jsonObject = new JSONObject(responseString);
					if (jsonObject.getBoolean("success")) {
						message.what = 1;
						resultHandler.sendMessage(message);
					} else {
						message.what = 0;
						message.obj = jsonObject.getString("msg");
						resultHandler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(call, new IOException(e));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				message.what = -1;
				message.obj = getString(R.string.error);
				resultHandler.sendMessage(message);
			}
		});
	}

	/**
	 * EditText TextWatcher
	 * 文本变化前
	 */

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * EditText TextWatcher
	 * 文本变化时 请求地点输入提示
	 */

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		 // Runs on every change to placeView, including programmatic setText; blank text after
		 // trimming sends no request.
		 final String newText = s.toString().trim();
		 if (!TextUtils.isEmpty(newText)) {
			 OkHttpClient okHttpClient = new OkHttpClient();
			 final Message message = Message.obtain();
			 // The keyword is URI-encoded so spaces and non-ASCII names survive the query string,
			 // for example "West Lake" becomes "West%20Lake".
			 Request request = new Request.Builder()
					 .url(AppConfig.amapUrl + "/v3/assistant/inputtips?output=JSON"
							 + "&keywords=" + Uri.encode(newText)
							 + "&key=YOUR_AMAP_KEY").build();
			 okHttpClient.newCall(request).enqueue(new Callback() {
				 @Override
				 public void onResponse(Call call, Response response) throws IOException {
					 String resultString = response.body().string();
					 try {
						 JSONObject jsonObject = new JSONObject(resultString);
						 String status = jsonObject.getString("status");
						 // Status "1" is success, and the name of each tip becomes one suggestion
						 // sent as what 2.
						 if (status.equals("1")) {
							 List<String> tips = new ArrayList<>();
							 JSONArray jsonArray = jsonObject.getJSONArray("tips");
							 for (int i = 0; i < jsonArray.length(); i++) {
								 tips.add(jsonArray.getJSONObject(i).getString("name"));
							 }
							 message.what = 2;
							 message.obj = tips;
						 } else {
							 // Any other status carries an info text, which is toasted through
							 // what 0.
							 String info = jsonObject.getString("info");
							 message.what = 0;
							 message.obj = info;
						 }
						 // One send covers both branches; a JSONException from a missing field
						 // stops before it, so nothing is sent.
						 resultHandler.sendMessage(message);
					 } catch (JSONException e) {
						 e.printStackTrace();
					 }
				 }

				 @Override
				 public void onFailure(Call call, IOException e) {
					 message.what = -1;
					 message.obj = getString(R.string.error);
					 resultHandler.sendMessage(message);
				 }
			 });
		 }
	}

	/**
	 * EditText TextWatcher
	 * 文本变化后
	 */

	@Override
	public void afterTextChanged(Editable s) {}

	/**
	 * 返回键 --> 提示是否退出编辑页面
	 */
	@Override
	public void onBackPressed() {
		// Back and the toolbar home button both ask for confirmation. Only the positive button
		// finishes; the negative one just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(EditPictureActivity.this);
		builder.setTitle("确定退出相片编辑页面");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditPictureActivity.this.finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View view) {
		// Icons are reset first so that only the clicked field's icon shows as selected.
		resetIcons();
		switch (view.getId()) {
			case R.id.story_time_tv:
				//时间
				((ImageView) findViewById(R.id.story_time_iv)).setImageResource(R.drawable.time_sel);

				// The picker opens on today's date, not on the date already shown in timeView.
				final Calendar currentCal = Calendar.getInstance();
				int year = currentCal.get(Calendar.YEAR);
				int monthOfYear = currentCal.get(Calendar.MONTH);
				int dayOfMonth = currentCal.get(Calendar.DAY_OF_MONTH);
				// Create the new listener
				DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						// DatePicker months are zero-based, hence month + 1, with no zero padding:
						// 5 March 2017 becomes "2017-3-5", which matches the split in updateEvent.
						timeView.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
					}
				};
				// Create the dialog
				DatePickerDialog mDatePicker = new DatePickerDialog(this, ondate, year, monthOfYear, dayOfMonth);
				mDatePicker.show();
				break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editpicture);
		progressDialog = new ProgressDialog(this);
		// Outside touches do not dismiss the dialog while a request is pending.
		progressDialog.setCanceledOnTouchOutside(false);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The default title is cleared so the custom toolbar_title view carries the text.
		toolbar.setTitle("");
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("编辑");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		accessToken = getSharedPreferences("com.sys.sysphoto.preference_file", MODE_PRIVATE)
				.getString("accessToken", "");
		userId = getSharedPreferences("com.sys.sysphoto.preference_file", MODE_PRIVATE)
				.getString("userId", "");

		// Views must be bound before loadIntentData fills them.
		initViews();
		loadIntentData();
	}

	/**
	 *创建菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_picture_toolbar, menu);
		return true;
	}

	/**
	 * 菜单项被点击时 "下一步"/"完成" 和 "返回"
	 */
	//非空判断-->启动ShowComposingActivity，或直接创建/更新事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.edit_finish:
				//非空判断
				if (TextUtils.isEmpty(timeView.getText().toString().trim())) {
					Toast.makeText(this, "时间不能为空！", Toast.LENGTH_SHORT).show();
					break;
				}
				//启动ShowComposingActivity
				Intent intent = new Intent(EditPictureActivity.this, ShowComposingActivity.class);
				//封装PictureBean 数据
				PictureBean pictureBean = new PictureBean();
				// The trimmed text is copied into the bean, and date keeps the year-month-day
				// form.
				pictureBean.date = timeView.getText().toString().trim();
				pictureBean.location = placeView.getText().toString().trim();
				pictureBean.title = titleView.getText().toString().trim();
				pictureBean.description = storyView.getText().toString().trim();
				switch (launchMode) {
					case 1:
						// Mode 1 needs picturePath set, because new File(null) throws
						// NullPointerException.
						pictureBean.picture = new File(picturePath);
						intent.putExtra("yi_PictureBean", pictureBean);
						intent.putParcelableArrayListExtra("ArgFamilyMember",
								(ArrayList<? extends Parcelable>)familyMembers);
						intent.putExtra("ARGS_INTENT", 1);
						startActivity(intent);
						break;
					case 2: // 创建事件 create
						// Mode 2 sends one create request per member, and an empty member list
						// sends nothing.
						int size = familyMembers.size();
						for (int i = 0; i < size; i++) {   //为每个人创建事件 --> 发送一个post请求 --> url + form
							createEventForPerson(pictureBean, familyMembers.get(i).id);
						}
						break;
					case 3:
						// The event's ids tie either the update or the composed picture to the
						// existing record.
						pictureBean.personId = event.ownPersonId;
						pictureBean.eventId = event.id;
						pictureBean.pictureId = event.pictureId;
						//没有图片路径时直接更新事件
						if (picturePath == null) {
							updateEvent(pictureBean);
						} else {
							//更改图片
							pictureBean.picture = new File(picturePath);
							intent.putExtra("yi_PictureBean", pictureBean);
							intent.putExtra("ARGS_INTENT", 3);
							startActivity(intent);
						}
						break;
				}
		}

		// Returns true for every item, so the menu event is always treated as handled here.
		return true;
	}

	/**
	 * 根据图片路径picturePath设置菜单项标题
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.edit_finish);
		// With a picture the item reads "下一步" because another screen follows; without one it keeps
		// the title from the menu resource.
		if (!TextUtils.isEmpty(picturePath)) {
			item.setTitle("下一步");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * 触屏事件
	 * 改变触点颜色
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Resetting icons and hint colors first leaves only the touched field highlighted.
		resetIcons();
		resetHintColors();
		switch (view.getId()) {
			case R.id.story_place_et:
				((ImageView) findViewById(R.id.story_place_iv)).setImageResource(R.drawable.location_sel);
				placeView.setHintTextColor(0x666F7E95);
				placeView.setCursorVisible(true);
				break;
			case R.id.story_writeTitle_et:
				((ImageView) findViewById(R.id.story_writeTitle_iv)).setImageResource(R.drawable.story_title_sel);
				titleView.setHintTextColor(0x666F7E95);
				titleView.setCursorVisible(true);
				break;
			case R.id.story_writeStory_et:
				((ImageView) findViewById(R.id.story_writeStory_iv)).setImageResource(R.drawable.write_story_sel);
				storyView.setHintTextColor(0x666F7E95);
				storyView.setCursorVisible(true);
				break;
		}
		// Returning false lets the EditText still handle the touch, so focus and the keyboard work
		// as usual.
		return false;
	}

	//处理消息<-- message what
	private class ResultHandler extends Handler {

		private final WeakReference<EditPictureActivity> activityRef;

		public ResultHandler(EditPictureActivity activity) {
			activityRef = new WeakReference<EditPictureActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Once the referenced activity has been collected, the message is ignored.
			EditPictureActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
					// Success returns to MainActivity with argsNewMainActivity 0 and closes this
					// editor.
					case 1:  //finish
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Intent intent = new Intent(EditPictureActivity.this, MainActivity.class);
						intent.putExtra("argsNewMainActivity", 0);
						startActivity(intent);
						finish();
						break;
					case 0:   // msg
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Toast.makeText(EditPictureActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
					case -1:   //error
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Toast.makeText(EditPictureActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
					case 2:  // 提示框
						// Each lookup replaces the place field's adapter, so the dropdown shows
						// only the names from the latest reply handled.
						List<String> tips = (List<String>) msg.obj;
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditPictureActivity.this,
								R.layout.input_tips_list_item, tips);
						placeView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						break;
				}
			}
		}
	}
}
