/*
 * Connects the app with the WeChat client for sign-in, account binding and sharing.
 * startWeChatLogin or a share method stores the progress dialog, and for login the mode, in static
 * fields and then sends a request. WeChat then launches this activity, whose onCreate or
 * onNewIntent hands the intent to the SDK, which calls onResp. An authorization reply's code goes
 * to loginWithCode or bindWeChatCode according to loginMode, and each POSTs it as JSON to the
 * server with OkHttp. Their callbacks save results in shared preferences and report to the main
 * thread through ResultHandler message codes.
 */
package com.sys.sysphoto.wxapi;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.sys.sysphoto.MyApplication;
import com.sys.sysphoto.R;
import com.sys.sysphoto.activity.BaseActivity;
import com.sys.sysphoto.activity.MainActivity;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.util.AppManager;
import com.sys.sysphoto.util.ImageUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信客户端回调Activity
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	/**
	 * JSON content type shared by the login and bind request bodies.
	 */
	public static final MediaType jsonMediaType =
			MediaType.parse("application/json; charset=utf-8");

	/**
	 * Created during construction on the main thread, so the no-argument Handler binds to the main
	 * looper and handleMessage runs there, where Toasts can be shown.
	 */
	private final ResultHandler handler = new ResultHandler(this);
	/**
	 * These are static because startWeChatLogin is static and WeChat delivers its reply to a
	 * separate instance of this activity, so the dialog and the mode must outlive the caller's
	 * instance. Each launcher method overwrites them.
	 */
	private static ProgressDialog progressDialog;
	private static boolean loginMode = false;

	/**
	 * Shows the dialog and sends an authorization request for user info. The reply arrives later
	 * through onCreate or onNewIntent and then onResp, which reads loginMode to choose between
	 * login and binding. With no WeChat client only a toast is shown and the statics are left
	 * unchanged.
	 */
	public static void startWeChatLogin(Context context, IWXAPI iwxapi,
										ProgressDialog progressDialog, boolean loginMode) {
		if (!iwxapi.isWXAppInstalled()) {
			Toast.makeText(context.getApplicationContext(), "您还未安装微信客户端！",
					Toast.LENGTH_SHORT).show();
		} else {
			WXEntryActivity.loginMode = loginMode;
			WXEntryActivity.progressDialog = progressDialog;
			WXEntryActivity.progressDialog.setMessage("正在登录...");
			WXEntryActivity.progressDialog.show();

			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// The current time in milliseconds gives each request a distinct state value.
			req.state = String.valueOf(System.currentTimeMillis());
			iwxapi.sendReq(req);
		}
	}

	/**
	 * Exchanges the authorization code for an account on the server. The OkHttp callback runs off
	 * the main thread, so failures reach the UI as messages to handler: 2 for a server refusal, -1
	 * for network or parse errors.
	 */
	private void loginWithCode(String code) {
		//检测是否安装微信
		if (!MyApplication.wxApi.isWXAppInstalled()) {
			Toast.makeText(MyApplication.instance, "您还未安装微信客户端！",
					Toast.LENGTH_SHORT).show();
		} else {
			//创建HTTP客户端
			OkHttpClient client = new OkHttpClient();

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("code", code);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			RequestBody body = RequestBody
					.create(jsonMediaType, jsonObject.toString());

			final Request req = new Request.Builder()
					.url(AppConfig.serverUrl + "/api/v2/union/signin/weixin_android")
					.post(body)
					.build();

			client.newCall(req).enqueue(new Callback() {
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					String result = response.body().string();
					try {
						JSONObject json = new JSONObject(result);
						// getBoolean throws JSONException when success is missing; the catch below
						// then reports it like a network failure.
						boolean success = json.getBoolean("success");
						if (success) {
							JSONObject data = json.getJSONObject("data");
							SharedPreferences.Editor editor = WXEntryActivity.this
									.getSharedPreferences("com.sys.sysphoto.preference_file", MODE_PRIVATE)
									.edit();

							String userId = data.getString("id");
							String token = data.getString("accessToken");
							// Only whether a phone is bound is kept, as 1 or 0: an 11-digit number
							// does not fit an int, and an account without one may send null.
							int mobile = data.optLong("mobile") != 0 ? 1 : 0;

							// The stored userId and accessToken are what bindWeChatCode later
							// reads back for its authorization header.
							editor.putString("userId", userId);
							editor.putString("accessToken", token);
							editor.putInt("mobile", mobile);
							editor.putBoolean(AppConfig.isWeChatLogin, true);
							editor.apply();

							// On success MainActivity is started directly from the callback
							// thread, and no handler message is sent.
							Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
							startActivity(intent);
						} else {
							Message msg = Message.obtain();
							msg.what = 2;
							msg.obj = "微信授权时出现了异常!请稍后再试。";
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Routing parse errors through onFailure gives them the same what = -1
						// handling: an error toast and finish.
						onFailure(call, new IOException(e));
					}
				}

				@Override
				public void onFailure(Call call, IOException e) {
					Message msg = Message.obtain();
					msg.what = -1;
					handler.sendMessage(msg);
				}
			});
		}
	}

	/**
	 * Links WeChat to the account already signed in, sending the stored access token. Outcomes
	 * reach handler as 1 (bound, flag saved), 0 (server message shown) or -1.
	 */
	private void bindWeChatCode(String code) {
		//检测是否安装微信
		if (!MyApplication.wxApi.isWXAppInstalled()) {
			Toast.makeText(MyApplication.instance, "您还未安装微信客户端！",
					Toast.LENGTH_SHORT).show();
		} else {
			//创建HTTP客户端
			OkHttpClient client = new OkHttpClient();

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("code", code);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			SharedPreferences prefs = this
					.getSharedPreferences("com.sys.sysphoto.preference_file",
							MODE_PRIVATE);

			// If no token is stored, the header is sent as an empty string.
			String access_token = prefs.getString("accessToken", "");

			RequestBody body = RequestBody
					.create(jsonMediaType, jsonObject.toString());

			final Request req = new Request.Builder()
					.header("authorization", access_token)
					.url(AppConfig.serverUrl + "/api/v2/union/bind/weixin_android")
					.post(body)
					.build();

			client.newCall(req).enqueue(new Callback() {
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					String result = response.body().string();
					try {
						JSONObject json = new JSONObject(result);
						boolean success = json.getBoolean("success");

						Message msg = Message.obtain();
						if (success) {
							msg.what = 1;

							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("bind_weChat", true);
							editor.apply();
						} else {
							msg.what = 0;
							// A refusal without a msg field throws here and is reported as -1
							// instead of 0.
							msg.obj = json.getString("msg");
						}
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						onFailure(call, new IOException(e));
					}
				}

				@Override
				public void onFailure(Call call, IOException e) {
					Message msg = Message.obtain();
					msg.what = -1;
					handler.sendMessage(msg);
				}
			});
		}
	}

	/**
	 * 调起微信客户端分享图片到微信群或者微信对话
	 *
	 * @param bitmap   The image need to be shared.
	 * @param thumb    The image used for the thumbnail.
	 * @param scene    The type of scene.
	 * @param progressDialog The progress dialog.
	 * @return Whether the request was sent.
	 */
	public boolean shareImageToWeChat(Bitmap bitmap, Bitmap thumb, int scene, ProgressDialog progressDialog) {
		if (!MyApplication.wxApi.isWXAppInstalled()) {
			Toast.makeText(MyApplication.instance, "您还未安装微信客户端！",
					Toast.LENGTH_SHORT).show();
			return false;
		} else {
			WXEntryActivity.progressDialog = progressDialog;
			WXEntryActivity.progressDialog.show();

			WXImageObject imageObj = new WXImageObject(bitmap);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imageObj;
			// The thumbnail is re-encoded as JPEG aimed at 32 KB, while the full image goes as a
			// bitmap inside WXImageObject.
			msg.thumbData = ImageUtil.compressBitmap(thumb, 32);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = scene;
			// WeChat's reply to a share is not a SendAuth.Resp, so onResp only dismisses the
			// dialog for it.
			MyApplication.wxApi.sendReq(req);
			return true;
		}
	}

	/**
	 * 调起微信客户端分享网页到微信群或者微信对话
	 *
	 * @param url      The target page.
	 * @param title    The message title of weixin.
	 * @param content  The message content of weixin.
	 * @param thumb    The thumbnail image data.
	 * @param scene    The type of scene.
	 * @param progressDialog The progress dialog.
	 * @return Whether the request was sent.
	 */
	public boolean shareWebpageToWeChat(String url,
										String title,
										String content,
										byte[] thumb,
										int scene,
										ProgressDialog progressDialog) {
		//检查微信客户端是否被安装
		if (!MyApplication.wxApi.isWXAppInstalled()) {
			Toast.makeText(MyApplication.instance, "您还未安装微信客户端！",
					Toast.LENGTH_SHORT).show();
			return false;
		}

		//启用进度对话框给予用户反馈
		WXEntryActivity.progressDialog = progressDialog;
		WXEntryActivity.progressDialog.show();

		//封装要分享的网页
		WXWebpageObject webPage    = new WXWebpageObject();
		webPage.webpageUrl         = url;
		WXMediaMessage weixinMsg   = new WXMediaMessage(webPage);
		weixinMsg.title            = title;
		weixinMsg.description      = content;
		// Unlike shareImageToWeChat, the thumbnail bytes are passed through as given, with no size
		// reduction.
		weixinMsg.thumbData        = thumb;

		//构造一个消息请求
		SendMessageToWX.Req req    = new SendMessageToWX.Req();
		req.transaction            = String.valueOf(System.currentTimeMillis());
		req.message                = weixinMsg;
		req.scene                  = scene;

		MyApplication.wxApi.sendReq(req);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		//处理微信传来的请求或回应
		MyApplication.wxApi.handleIntent(getIntent(), this);

		// Once handleIntent has passed the intent on, the dialog is dismissed whatever the result.
		// The activity then finishes while any login or bind request started from onResp continues
		// on OkHttp's thread.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest WeChat reply when the activity is
		// reused.
		setIntent(intent);
		MyApplication.wxApi.handleIntent(intent, this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
			default:
				break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only ERR_OK and ERR_USER_CANCEL are acted on; other error codes change nothing here.
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				//分享的回应没有授权码
				if (resp instanceof SendAuth.Resp) {
					String code = ((SendAuth.Resp) resp).code;

					// loginMode is false until startWeChatLogin sets it, so a code that arrives
					// before any such call goes to binding.
					if (loginMode) {
						loginWithCode(code);
					} else {
						bindWeChatCode(code);
					}
				}

				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// A cancelled authorization or share closes this activity through the back action.
				onBackPressed();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		AppManager.finishAll();
	}

	/**
	 * 结果处理器
	 */
	private class ResultHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages from a slow request are
		 * still queued, and messages that arrive after that are dropped.
		 */
		private final WeakReference<WXEntryActivity> activityRef;

		public ResultHandler(WXEntryActivity activity) {
			activityRef = new WeakReference<WXEntryActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			WXEntryActivity activity = activityRef.get();

			if (activity != null) {
				// Codes: 0 means binding was refused (server text, long toast); 1 means binding is
				// done (closes); 2 means login was refused; -1 means a network or parse error
				// (closes). Code 1 is sent without obj, so only finish runs for it.
				switch (msg.what) {
					case 0:
						Toast.makeText(activity, msg.obj.toString(),
								Toast.LENGTH_LONG).show();
						break;
					case 1:
						if (msg.obj != null) {
							Toast.makeText(WXEntryActivity.this, msg.obj.toString(),
									Toast.LENGTH_SHORT).show();
						}
						finish();
						break;
					case 2:
						Toast.makeText(WXEntryActivity.this,
								msg.obj.toString(),
								Toast.LENGTH_SHORT).show();
						break;
					case -1:
						Toast.makeText(WXEntryActivity.this, R.string.error,
								Toast.LENGTH_SHORT).show();
						finish();
						break;
					case 3:
						Toast.makeText(WXEntryActivity.this, msg.obj.toString(),
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
			}
		}
	}
}
