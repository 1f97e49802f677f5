/*
 * Feeds the navigation drawer list: row 0 is an account row for logging in or out with Facebook
 * through Parse, and each further row is one purchase package with a Buy button. The constructor
 * starts two asynchronous loads: a refresh of the logged-in user plus their Facebook name, and a
 * read of the packages pinned in the local datastore. Each callback calls notifyDataSetChanged so
 * the rows redraw. Row positions sit one ahead of the package list, and Buy taps are handed to an
 * OnItemBuyListener with the chosen package.
 */
package com.renvato.tip.betting.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.renvato.tip.betting.R;
import com.renvato.tip.betting.entity.AppConstant;
import com.renvato.tip.betting.utils.DialogUtils;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NavDrawerListAdapter extends BaseAdapter {
	/**
	 * Receives the package object of the tapped row; the account row never reaches it.
	 */
	public interface OnItemBuyListener{
		public void buyItem(ParseObject item);
	}
	private Activity activity;
	private LayoutInflater layoutInflater;
	private List<ParseObject> listItem;
	
	private OnItemBuyListener onItemBuyListener;
	
	/**
	 * One shared listener for the account button: it logs in when no Parse user is cached and logs
	 * out otherwise, matching the label getView gives the button.
	 */
	private View.OnClickListener btnLoginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ParseUser.getCurrentUser() == null) {
				loginWithFacebook();
			}else{
				logout();
			}
			
		}
	};
	
	private View.OnClickListener btnBuyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(AppConstant.OBJECT_PURCHASE_CLASS, "btnBuy clicked item " + v.getTag());
			// The tag holds the row position set in getView, which getItem shifts back to a
			// package index; position 0 would yield null and is skipped.
			ParseObject selectedItem = getItem((Integer) v.getTag());
			if (onItemBuyListener != null && selectedItem != null) {
				onItemBuyListener.buyItem(selectedItem);
			}
		}
	};
	
	public NavDrawerListAdapter(Activity activity){
		this.activity = activity;
		layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listItem = new ArrayList<ParseObject>();
		
		// Runs only for a cached session, refreshing the user record from the server before
		// touching it.
		if (ParseUser.getCurrentUser() != null) {
			ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {

				@Override
				public void done(ParseObject object, ParseException e) {
					// Gives an account with no gold value a starting value of 0 and saves it, so
					// the field exists on the server record.
					if (ParseUser.getCurrentUser().get(AppConstant.OBJECT_USER_GOLD) == null) {
						ParseUser.getCurrentUser().put(AppConstant.OBJECT_USER_GOLD, 0);
						ParseUser.getCurrentUser().saveInBackground();
					}
					// Asks Facebook for the current profile with only id and name. On success the
					// name is copied into the user record, and the list is refreshed either way so
					// the account row redraws.
					GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {
							if (response.getError() == null) {
								ParseUser.getCurrentUser().put(AppConstant.OBJECT_USER_NAME, object.optString("name"));
								ParseUser.getCurrentUser().saveInBackground();
							}
							
							notifyDataSetChanged();
						}
					});
					Bundle params = new Bundle();
					params.putString("fields", "id,name");
					request.setParameters(params);
					request.executeAsync();
				}
			});
		}
		ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstant.OBJECT_PURCHASE_CLASS);
		query.orderByAscending(AppConstant.OBJECT_PURCHASE_SORT);
		// Reads from the local datastore pin that the splash screen fills, not from the network,
		// sorted ascending by the sort field. If nothing was pinned, the list stays empty and only
		// the account row shows.
		query.fromPin(AppConstant.OBJECT_PURCHASE_CLASS);
		query.findInBackground(new FindCallback<ParseObject>() {
		  public void done(List<ParseObject> objects, ParseException e) {
		    if (e == null) {
		    	// The list reference is replaced, not merged; on an error the initial empty list
		    	// is kept.
		    	listItem = objects;
		    	notifyDataSetChanged();
		    }
		  }
		});
	}
	
	public void setOnItemBuyListener(OnItemBuyListener onItemBuyListener){
		this.onItemBuyListener = onItemBuyListener;
	}
	
	// first row is the account row, the rest are purchase packages
	@Override
	public int getCount() {
		return listItem.size() + 1;
	}

	@Override
	public ParseObject getItem(int position) {
		// Position 0 is the account row and has no package; for example, position 3 maps to
		// package index 2.
		return position == 0 ? null : listItem.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Two view types let the ListView recycle account rows and package rows separately.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return (position == 0) ? 0 : 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 0) {
			AccountHolder viewHolder;
			// Reuses the recycled row only when its tag is an AccountHolder; otherwise a fresh
			// account row is inflated and its button wired once.
			if (convertView != null && convertView.getTag().getClass().getSimpleName() == AccountHolder.class.getSimpleName()) {
				viewHolder = (AccountHolder) convertView.getTag();
			}else {
				viewHolder = new AccountHolder();
				convertView = layoutInflater.inflate(R.layout.item_account, null);
				viewHolder.tvUsername = (TextView) convertView.findViewById(R.id.item_account_username);
				viewHolder.tvTotalGold = (TextView) convertView.findViewById(R.id.item_account_totalgold);
				viewHolder.btnFBLogin = (Button) convertView.findViewById(R.id.item_account_facebook_login);
				viewHolder.btnFBLogin.setOnClickListener(btnLoginClickListener);
				convertView.setTag(viewHolder);
			}
			// When logged out, the name and gold are hidden and the button offers login. When
			// logged in, they show the stored name and gold count and the button offers logout.
			if (ParseUser.getCurrentUser() == null) {
				viewHolder.tvUsername.setVisibility(View.GONE);
				viewHolder.tvTotalGold.setVisibility(View.GONE);
				viewHolder.btnFBLogin.setText("Login with Facebook");
			}else{
				viewHolder.tvUsername.setVisibility(View.VISIBLE);
				viewHolder.tvTotalGold.setVisibility(View.VISIBLE);
				viewHolder.tvUsername.setText(ParseUser.getCurrentUser().getString(AppConstant.OBJECT_USER_NAME));
				viewHolder.tvTotalGold.setText(ParseUser.getCurrentUser().getInt(AppConstant.OBJECT_USER_GOLD) + " Gold");
				viewHolder.btnFBLogin.setText("Logout");
			}
		}else{
			ViewHolder viewHolder;
			if (convertView != null && convertView.getTag().getClass().getSimpleName() == ViewHolder.class.getSimpleName()) {
				viewHolder = (ViewHolder) convertView.getTag();
			}else {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.item_drawer, null);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.drawer_list_item_name);
				viewHolder.tvGold = (TextView) convertView.findViewById(R.id.drawer_list_item_gold);
				viewHolder.tvMoney = (TextView) convertView.findViewById(R.id.drawer_list_item_money);
				viewHolder.btnBuy = (Button) convertView.findViewById(R.id.drawer_list_item_buy);
				viewHolder.btnBuy.setOnClickListener(btnBuyClickListener);
				convertView.setTag(viewHolder);
			}
			// Each package row shows the name, gold amount and price with a dollar sign: gold 500
			// and money 4.99 give "500 Gold" and "$4.99".
			viewHolder.tvName.setText(getItem(position).getString(AppConstant.OBJECT_PURCHASE_NAME));
			viewHolder.tvGold.setText(getItem(position).getNumber(AppConstant.OBJECT_PURCHASE_GOLD) + " Gold");
			viewHolder.tvMoney.setText("$" + getItem(position).getNumber(AppConstant.OBJECT_PURCHASE_MONEY));
			// Re-tagged on every bind because a recycled button may still carry another row's
			// position.
			viewHolder.btnBuy.setTag(position);
		}
		
		
		return convertView;
	}
	
	/**
	 * Logs in through Parse with the Facebook public_profile permission. A null user, from a
	 * cancelled or failed login, is only logged. A new user gets gold 0 and then their Facebook
	 * name. A returning user gets gold 0 only if missing, is refreshed from the server, then gets
	 * their Facebook name. Both logged-in paths end with notifyDataSetChanged, so the account row
	 * switches over.
	 */
	private void loginWithFacebook(){
		List<String> permissions = new ArrayList<String>();
		permissions.add("public_profile");
		
		ParseFacebookUtils.logInWithReadPermissionsInBackground(activity, permissions, new LogInCallback() {
		  @Override
		  public void done(final ParseUser user, ParseException err) {
		    if (user == null) {
		    	Log.d("Facebook Login", "Uh oh. The user cancelled the Facebook login.");
		    } else if (user.isNew()) {
		    	Log.d("Facebook Login", "User signed up and logged in through Facebook!");
		    	ParseUser.getCurrentUser().put(AppConstant.OBJECT_USER_GOLD, 0);
		    	ParseUser.getCurrentUser().saveInBackground();
		    	
		    	// The loading dialog stays up until the Facebook profile request completes.
		    	DialogUtils.sharedInstance().showLoading(activity);
				GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						DialogUtils.sharedInstance().hideLoading();
						if (response.getError() == null) {
							ParseUser.getCurrentUser().put(AppConstant.OBJECT_USER_NAME, object.optString("name"));
							ParseUser.getCurrentUser().saveInBackground();
						}
						
						notifyDataSetChanged();
					}
				});
				Bundle params = new Bundle();
				params.putString("fields", "id,name");
				request.setParameters(params);
				request.executeAsync();
		    } else {
		    	Log.d("Facebook Login", "User logged in through Facebook!");
		    	if (ParseUser.getCurrentUser().get(AppConstant.OBJECT_USER_GOLD) == null) {
					ParseUser.getCurrentUser().put(AppConstant.OBJECT_USER_GOLD, 0);
					ParseUser.getCurrentUser().saveInBackground();
				}
		    	
		    	DialogUtils.sharedInstance().showLoading(activity);
		    	// Refreshes the returning user's record so the server's current gold is shown.
		    	user.fetchInBackground(new GetCallback<ParseObject>() {

					@Override
					public void done(ParseObject object, ParseException e) {
						DialogUtils.sharedInstance().hideLoading();
						
						GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject object, GraphResponse response) {
								DialogUtils.sharedInstance().hideLoading();
								if (response.getError() == null) {
									ParseUser.getCurrentUser().put(AppConstant.OBJECT_USER_NAME, object.optString("name"));
									ParseUser.getCurrentUser().saveInBackground();
								}
								
								notifyDataSetChanged();
							}
						});
						Bundle params = new Bundle();
						params.putString("fields", "id,name");
						request.setParameters(params);
						request.executeAsync();
					}
				});
		    }
		  }
		});
	}
	
	/**
	 * Signs out of both Facebook and Parse, then redraws so the account row shows the login
	 * button. The loading dialog is dismissed after a fixed one-second delay, not on any
	 * completion signal.
	 */
	private void logout(){
		DialogUtils.sharedInstance().showLoading(activity);
		LoginManager.getInstance().logOut();
		
		ParseUser.logOut();
		notifyDataSetChanged();
		
		// The Handler binds to the calling thread's looper; when called from a button click, that
		// is the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				DialogUtils.sharedInstance().hideLoading();
			}
		}, 1000);
		
	}
	
	/**
	 * Searches the loaded packages in order by identifier, ignoring case. Returns the first match,
	 * or null when none matches or the packages have not loaded yet.
	 */
	public ParseObject getItembySKU(String sku){
		for (int i = 0; i < listItem.size(); i++) {
			ParseObject object = listItem.get(i);
			if (object.getString(AppConstant.OBJECT_PURCHASE_IDENTIFIER).equalsIgnoreCase(sku)) {
				return object;
			}
		}
		return null;
	}
	
	/**
	 * Cached in each row's tag so that recycled rows skip findViewById.
	 */
	static class AccountHolder{
		TextView tvUsername, tvTotalGold;
		Button btnFBLogin;
	}
	
	static class ViewHolder{
		TextView tvName, tvGold, tvMoney;
		Button btnBuy;
	}
}
