/*
 * Shows one instance in a single list: a header with its title, description and time, a row of
 * member avatars, the picture count, then the pictures four to a row. onCreate checks logon, sets
 * up the adapter and starts AsyncRequestInstanceInfo. The info reply fills instanceInfo, sets
 * hasGotInstanceInfo so the adapter shows rows, and sets up the top-right button by membership and
 * ownership. When needLoadPics is true, it then chains AsyncRequestInstancePic, which appends to
 * picsList. The button opens the edit page for the owner, or confirms and runs AsyncQuitInstance
 * for other members.
 */
package com.quasano.pictwitter.instance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasano.pictwitter.Logon;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.WorldView;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.TimeHelper;
import com.quasano.pictwitter.world.GridViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstancePage extends Activity {

	private InstanceInfo instanceInfo;
	private ArrayList<PicStreamRow> picsList;
	private int instanceID;
	private InstanceInfoAdapter instanceInfoAdapter;
	/**
	 * Gates the adapter: until it is true, getCount returns 0, so getView never reads the
	 * still-null instanceInfo.
	 */
	private boolean hasGotInstanceInfo;
	/**
	 * Read when the info reply arrives. True chains the picture request. False, used on refresh
	 * after editing, keeps the existing picsList and only stops the spinner.
	 */
	private boolean needLoadPics;
	private ImageView loading;
	/**
	 * Top-right button. It is hidden until the info reply shows whether the user is a member.
	 */
	private Button rightBt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (User.getInstance(null, null) == null && !Logon.checkUserlogoned(this)) {
			Intent intent = new Intent(this, WorldView.class);
			startActivity(intent);
			finish();
		}
		else {
			hasGotInstanceInfo = false;
			picsList = new ArrayList<PicStreamRow>();
			
			// getExtras() must be non-null. If "InstanceID" is missing, getInt gives 0 and every
			// request is sent with that id.
			instanceID = getIntent().getExtras().getInt("InstanceID");
			setContentView(R.layout.instance_page);
			
			rightBt = (Button) findViewById(R.id.instance_config_bt);
			rightBt.setVisibility(View.GONE);
			
			ListView streamList = (ListView) findViewById(R.id.instance_list);
			instanceInfoAdapter = new InstanceInfoAdapter(this);
			streamList.setAdapter(instanceInfoAdapter);
			
			// The info must load first, because the picture request is only started from its
			// reply. The spinner stays up until one of those replies ends the chain.
			needLoadPics = true;
			new AsyncRequestInstanceInfo().execute();
			startLoadingSpin();
		}
	}

	private void toastError(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(),
				msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 80);
		toast.show();
	}
	
	/**
	 * The view is looked up and its frame animation started only on the first call. Later calls
	 * just make it visible again.
	 */
	private void startLoadingSpin() {
		if (loading == null) {
			loading = (ImageView) findViewById(R.id.loading_spin);
			loading.setBackgroundResource(R.drawable.loading_spin);
			AnimationDrawable frameAnimation = (AnimationDrawable) loading
					.getBackground();
			frameAnimation.start();
		}
		loading.setVisibility(View.VISIBLE);
	}

	private void stopLoadingSpin() {
		if (loading != null) {
			loading.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the edit page opened from the owner's settings button. "delete" passes
		// "refresh" back to this page's caller and closes. "refresh" reloads the info but not the
		// pictures, so picsList, which is only ever appended to, does not get its pictures twice.
		if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			String info = data.getExtras().getString("info");

			if (info.equals("delete")) {
				Intent intent = new Intent();
				intent.putExtra("info", "refresh");
				setResult(RESULT_OK, intent);
				finish();
			} else if (info.equals("refresh")) {
				needLoadPics = false;
				new AsyncRequestInstanceInfo().execute();
				startLoadingSpin();
			}
		}
	}
	
	/**
	 * Sends the quit request for this instance (Add 6) on a background thread, then closes this
	 * page and reports "refresh" to the caller.
	 */
	private class AsyncQuitInstance extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... Voids) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "instance"));
			nameValuePairs.add(new BasicNameValuePair("Add", "6"));
			nameValuePairs.add(new BasicNameValuePair("InstanceID", String.valueOf(instanceID)));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			// A null reply keeps the page open with a connection-failure toast.
			if(data == null)
			{
				toastError(getString(R.string.connection_fail));
			}
			else
			{
				try {
					JSONObject jobj = new JSONObject(data);
					int errnum = jobj.getInt("errnum");
					// A nonzero errnum shows a failure toast, but the page still closes and
					// reports "refresh". A reply that is not JSON is only printed and also closes
					// the page.
					if(errnum !=0)
						toastError(getString(R.string.instance_quit_fail));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent();
				intent.putExtra("info", "refresh");
				setResult(RESULT_OK, intent);
				finish();
			}
			
		}
	}
	
	/**
	 * Fetches the instance details (Add 2) and sets up the page from the reply.
	 */
	private class AsyncRequestInstanceInfo extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... Voids) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "instance"));
			nameValuePairs.add(new BasicNameValuePair("Add", "2"));
			nameValuePairs.add(new BasicNameValuePair("InstanceID", String.valueOf(instanceID)));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			try {
				// A null result takes the connection-failure branch. An exception while parsing,
				// including a JSONException from InstanceInfo, lands in the catch with the
				// load-failure toast, and both paths stop the spinner.
				JSONObject instanceJSON = ErrorHandling.handleJObjResponse(data, InstancePage.this);
				if (instanceJSON != null) {
					instanceInfo = new InstanceInfo(instanceJSON);
					// Set before notifyDataSetChanged so that getCount switches from 0 to the
					// three fixed rows plus the picture rows.
					hasGotInstanceInfo = true;
					instanceInfoAdapter.notifyDataSetChanged();
					
					// Linear scan that compares each member's uid with the current user's id and
					// stops at the first match. A user who is not listed gets no button.
					boolean isMember = false;
					ArrayList<InstanceMember> members = instanceInfo.getMembers();
					for (int i = 0; i < members.size(); i ++) {
						InstanceMember member = members.get(i);
						if (member.getUid() == User.getInstance(null, null).getUserID()) {
							isMember = true;
							break;
						}
					}
					if (!isMember) {
						rightBt.setVisibility(View.GONE);
					} 
					else {
						// The owner gets a settings icon. It opens InstanceCreatePage in modify
						// mode with this InstanceInfo serialized into the extras, and that page's
						// answer returns through onActivityResult with request code 0.
						if (instanceInfo.getOwner() == User.getInstance(null, null).getUserID()) {
							rightBt.setText("");
							rightBt.setBackgroundResource(R.drawable.settings_bts);
							rightBt.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent().setClass(InstancePage.this, InstanceCreatePage.class);
									intent.putExtra("IsModify", true);
									Bundle bundle = new Bundle();
									bundle.putSerializable("InstanceInfo", instanceInfo);
									intent.putExtras(bundle);
									startActivityForResult(intent, 0);
								}
							});
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightBt.getLayoutParams();
							// LayoutParams widths are raw pixels, so the icon button is 66 pixels
							// wide whatever the screen density.
							params.width = 66;
							rightBt.setLayoutParams(params);
						}
						else {
							// Members who are not the owner get a text quit button. Confirming the
							// dialog runs AsyncQuitInstance, and cancelling does nothing.
							rightBt.setBackgroundResource(R.drawable.top_bt_bgs);
							rightBt.setText(getString(R.string.instance_page_quit));
							rightBt.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									LayoutInflater factory = LayoutInflater.from(InstancePage.this);
									final View deleteBox = factory.inflate(
											R.layout.delete_alert_dialog, null);
									TextView alertText = (TextView)deleteBox.findViewById(R.id.alert_text);
									alertText.setText(getString(R.string.instance_quit_alert));
									new AlertDialog.Builder(InstancePage.this)
											.setView(deleteBox)
											.setPositiveButton(getString(R.string.ok),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															new AsyncQuitInstance().execute();
														}
													})
											.setNegativeButton(getString(R.string.cancel),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {

														}
													}).show();
								}
							});
						}
						rightBt.setVisibility(View.VISIBLE);
					}
					
					// Only the first load chains the picture request, which stops the spinner
					// itself when it returns.
					if (needLoadPics) {
						new AsyncRequestInstancePic().execute();
					} else {
						stopLoadingSpin();
					}

				} else {
					stopLoadingSpin();
					toastError(getString(R.string.connection_fail));
				}
			} catch (Exception e) {
				e.printStackTrace();
				stopLoadingSpin();
				toastError(getString(R.string.instance_load_fail));
			}

		}
	}
	
	/**
	 * Requests a first page of pictures: Add 3, MinPicID at the largest int and Limit 20. Results
	 * are appended to picsList.
	 */
	private class AsyncRequestInstancePic extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... Voids) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "instance"));
			nameValuePairs.add(new BasicNameValuePair("Add", "3"));
			nameValuePairs.add(new BasicNameValuePair("InstanceID", String.valueOf(instanceID)));
			nameValuePairs.add(new BasicNameValuePair("MinPicID", String.valueOf(Integer.MAX_VALUE)));
			nameValuePairs.add(new BasicNameValuePair("Limit", "20"));
			return HttpUtils.requestData(HttpUtils.BasicURl,
					HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			try {
				JSONArray picStreamJSON = ErrorHandling.handleJArrayResponse(data, InstancePage.this);
				// The spinner is stopped as soon as handleJArrayResponse returns, so it goes away
				// on a null result and on a failure inside the loop alike.
				stopLoadingSpin();
				if (picStreamJSON != null) {
					// Rows are appended rather than replacing the list. This is why the refresh
					// path clears needLoadPics instead of running this request again.
					for (int i = 0; i < picStreamJSON.length(); i++) {
						JSONObject jsonOb = picStreamJSON.getJSONObject(i);
						PicStreamRow pr = new PicStreamRow(jsonOb);
						picsList.add(pr);
					}
					instanceInfoAdapter.notifyDataSetChanged();
				} 
				else {
					toastError(getString(R.string.instance_load_fail));
				}
			} catch (Exception e) {
				e.printStackTrace();
				toastError(getString(R.string.instance_load_fail));
			}

		}
	}
	
	/**
	 * Maps list positions to rows: 0 is the info header, 1 the member avatars, 2 the picture
	 * count, and each position from 3 on holds up to four pictures. It reads instanceInfo and
	 * picsList from the page directly.
	 */
	public class InstanceInfoAdapter extends BaseAdapter {

		private static final int INSTANCE_INFO_ROW = 0;
		private static final int INSTANCE_MEMBER_ROW = 1;
		private static final int INSTANCE_PIC_CNT_ROW = 2;
		private static final int INSTANCE_PIC_ROW = 3;
		private LayoutInflater mInflater;
		private Context mContext;

		public InstanceInfoAdapter(Activity activity) {
			mInflater = activity.getLayoutInflater();
			mContext = activity;
		}

		@Override
		public int getCount() {
			// Picture rows are ceil(n / 4), computed as (n + 3) / 4. For example, 9 pictures give
			// 3 + 3 = 6 rows, and 0 pictures leave only the 3 fixed rows.
			return (hasGotInstanceInfo ? (3 + ((picsList.size() + 3) / 4)) : 0);
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Four view types let the ListView recycle a row only into a position of the same
			// kind, so a non-null convertView always fits the layout its branch in getView
			// expects.
			return 4;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0)
				return INSTANCE_INFO_ROW;
			else if (position == 1)
				return INSTANCE_MEMBER_ROW;
			else if (position == 2)
				return INSTANCE_PIC_CNT_ROW;
			else
				return INSTANCE_PIC_ROW;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (position == 0) {
				// Each branch inflates only when nothing was recycled and then rebinds every
				// field, because a recycled view still shows its previous content.
				if (convertView == null) {
					v = mInflater.inflate(R.layout.instance_info_row, null);
				}
				TextView title = (TextView) v.findViewById(R.id.instance_title);
				title.setText(instanceInfo.getTitle());
				TextView desc = (TextView) v.findViewById(R.id.instance_desc);
				desc.setText(instanceInfo.getDesc());
				TextView time = (TextView) v.findViewById(R.id.instance_time);
				time.setText(TimeHelper.getFormatString(instanceInfo.getCreatedTime()));
			} 
			else if (position == 1) {
				if (convertView == null) {
					v = mInflater.inflate(R.layout.instance_member_row, null);
					// The row's click listener is set once, when the view is inflated. The More
					// button's listener is reset on every bind, and both open InstanceMembersPage
					// for this instance id.
					v.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent().setClass(
									InstancePage.this,
									InstanceMembersPage.class);
							intent.putExtra("InstanceID", instanceID);
							startActivity(intent);
						}
					});
				}
				Button membersMoreBt = (Button) v.findViewById(R.id.instance_members_more);
				membersMoreBt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent().setClass(
								InstancePage.this,
								InstanceMembersPage.class);
						intent.putExtra("InstanceID", instanceID);
						startActivity(intent);
					}
				});
				
				TextView cnt = (TextView) v.findViewById(R.id.instance_user_cnt);
				cnt.setText(String.valueOf(instanceInfo.getUserCnt()));

				LinearLayout membersRow = (LinearLayout) v
						.findViewById(R.id.instance_members);
				// Cleared first because a recycled row still holds the avatar views from its last
				// bind.
				membersRow.removeAllViews();

				// Number of avatars that fit: screen width minus 90, divided by 60, capped at the
				// member count. For example, a 480-pixel display gives (480 - 90) / 60 = 6.
				int num = (DrawableManager.getSystemDisplayWidth(mContext) - 60 - 30)
						/ 60;
				num = Math.min(num, instanceInfo.getMembers().size());

				for (int i = 0; i < num; i++) {
					ImageView tinyView = new ImageView(mContext);

					LinearLayout.LayoutParams tinyLayout = new LinearLayout.LayoutParams(
							60, 60);
					tinyLayout.setMargins(2, 5, 2, 5);
					tinyView.setLayoutParams(tinyLayout);
					membersRow.addView(tinyView);

					InstanceMember im = instanceInfo.getMembers().get(i);

					// The default avatar stays as the background until fetchDrawableOnThread loads
					// the member's image into the view.
					tinyView.setBackgroundResource(R.drawable.user_avatar_default_small);
					DrawableManager.fetchDrawableOnThread(im.getAvatar(), tinyView);
				}
			} 
			else if (position == 2) {
				if (convertView == null) {
					v = mInflater.inflate(R.layout.instance_pic_cnt_row, null);
				}
				TextView cnt = (TextView) v.findViewById(R.id.instance_pic_cnt);
				cnt.setText(String.valueOf(instanceInfo.getPicCnt()));
			} 
			else {
				if (convertView == null) {
					v = mInflater.inflate(R.layout.instance_pic_row, null);
				}
				LinearLayout line = (LinearLayout) v.findViewById(R.id.instance_pics);
				line.removeAllViews();

				// Position p covers picsList indexes (p - 3) * 4 up to four past that. Position 4
				// shows indexes 4 to 7, and the last row may hold fewer.
				int start = (position - 3) * 4;
				for (int i = start; i < Math.min(picsList.size(), start + 4); i++) {
					ImageView tinyView = new ImageView(mContext);
					tinyView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					// Each tile is square: screen width minus 60, divided by 4. At 480 pixels that
					// is (480 - 60) / 4 = 105, and the 5-pixel margins add 40 across the four
					// tiles.
					int w = (DrawableManager.getSystemDisplayWidth(mContext)-20-40)/4;
					LinearLayout.LayoutParams tinyLayout = new LinearLayout.LayoutParams(w, w);
					tinyLayout.setMargins(5, 5, 5, 5);
					tinyView.setLayoutParams(tinyLayout);
					
					line.addView(tinyView);

					// Declared final so that each tile's listener captures its own picture and
					// opens that picture's comments page.
					final PicStreamRow pr = picsList.get(i);
					tinyView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							GridViewUtils.enterCommentsPage(mContext, 0, pr, true);
						}
						
					});
					DrawableManager.fetchDrawableOnThread(pr.getTinyURL(), tinyView);
				}
			}

			return v;
		}
	}
}
