/*
 * Shows the details of one match passed in through the launching Intent: a toolbar title with both
 * teams, the league, kickoff date, team names, logos, colour-coded recent form, tip, pick and a
 * star rating. onCreate reads the match and sets up the toolbar with an up button. It then looks
 * up the views and fills them, in that order, because the fill step writes into the views the
 * lookup stores. A StartApp ad object follows the activity's resume and pause.
 */
package com.renvato.tip.betting.view.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.renvato.tip.betting.R;
import com.renvato.tip.betting.entity.AppConstant;
import com.renvato.tip.betting.entity.AppInstance;
import com.renvato.tip.betting.utils.ApiRequestController;
import com.renvato.tip.betting.utils.DateTimeUtils;
import com.renvato.tip.betting.utils.ParseProxyObject;
import com.startapp.android.publish.StartAppAd;

public class TipDetailActivity extends AppCompatActivity {
	/**
	 * Deserialized from the Intent extra keyed by the match class constant; if the extra is
	 * missing this is null and bindData throws a NullPointerException.
	 */
	private ParseProxyObject currentMatch;
	private TextView tvLeagueName, tvDate, tvHomeName, tvAwayName;
	private TextView tvFormHome, tvFormAway;
	private NetworkImageView imgHomeLogo, imgAwayLogo;
	private TextView tvTip, tvPick;
	private RatingBar ratingBar;
	
	/**
	 * Kept in step with the activity's lifecycle through onResume and onPause.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tip_detail);
		
		Intent intent = getIntent();
		currentMatch = (ParseProxyObject) intent.getSerializableExtra(AppConstant.OBJECT_MATCH_CLASS);
		Toolbar toolbar = (Toolbar) findViewById(R.id.activity_tip_detail_toolbar);
		setSupportActionBar(toolbar);
		
		// Shows the up arrow; a tap on it arrives as android.R.id.home in onOptionsItemSelected.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		bindUI();
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startAppAd.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		startAppAd.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishes rather than navigating to a parent, so the user returns to whichever screen
			// launched this one.
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;		
		}
		
		return handled;
	}
	
	private void bindUI(){
		tvLeagueName = (TextView) findViewById(R.id.activity_tip_detail_league);
		tvDate = (TextView) findViewById(R.id.activity_tip_detail_date);
		tvHomeName = (TextView) findViewById(R.id.activity_tip_detail_home_name);
		tvAwayName = (TextView) findViewById(R.id.activity_tip_detail_away_name);
		
		imgHomeLogo = (NetworkImageView) findViewById(R.id.activity_tip_detail_home_logo);
		imgAwayLogo = (NetworkImageView) findViewById(R.id.activity_tip_detail_away_logo);
		// Placeholder shown until a logo loads, or for good when logos are switched off.
		imgHomeLogo.setDefaultImageResId(R.drawable.default_club);
		imgAwayLogo.setDefaultImageResId(R.drawable.default_club);
		
		tvFormHome = (TextView) findViewById(R.id.activity_tip_detail_form_home);
		tvFormAway = (TextView) findViewById(R.id.activity_tip_detail_form_away);
		
		tvTip = (TextView) findViewById(R.id.activity_tip_detail_tip_content);
		
		tvPick = (TextView) findViewById(R.id.activity_tip_detail_pick_content);
		
		ratingBar = (RatingBar) findViewById(R.id.activity_tip_detail_rate_content);
		// The rating bar's progress drawable is a three-layer LayerDrawable: layer 0 paints empty
		// stars, 1 the partial secondary progress and 2 filled stars. SRC_ATOP tints only the star
		// shapes, not the transparent background.
		LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
		stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP); // for half filled stars
		stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);
	}
	
	private void bindData(){
		// The title reads home then away: teams A and B give "A vs B".
		getSupportActionBar().setTitle(currentMatch.getString(AppConstant.OBJECT_MATCH_HOME_TEAM) + " vs " + currentMatch.getString(AppConstant.OBJECT_MATCH_AWAY_TEAM));
		
		tvLeagueName.setText(currentMatch.getString(AppConstant.OBJECT_MATCH_LEAGUE));
		// The pattern shows day/month and 24-hour time, with no year.
		tvDate.setText(DateTimeUtils.stringFromDate(currentMatch.getDate(AppConstant.OBJECT_MATCH_DATE), "dd/MM HH:mm"));
		tvHomeName.setText(currentMatch.getString(AppConstant.OBJECT_MATCH_HOME_TEAM));
		tvAwayName.setText(currentMatch.getString(AppConstant.OBJECT_MATCH_AWAY_TEAM));
		
		imgHomeLogo.setDefaultImageResId(R.drawable.default_club);
		imgAwayLogo.setDefaultImageResId(R.drawable.default_club);
		// Logos are fetched through the shared Volley image loader only when the team-logo flag is
		// on; otherwise the default club drawable stays.
		if (AppInstance.isShowTeamLogo(this)) {
			imgHomeLogo.setImageUrl(currentMatch.getString(AppConstant.OBJECT_MATCH_HOME_LOGO), ApiRequestController.getInstance(this).getImageLoader());
			imgAwayLogo.setImageUrl(currentMatch.getString(AppConstant.OBJECT_MATCH_AWAY_LOGO), ApiRequestController.getInstance(this).getImageLoader());
		}
		
		// Wraps each W, L and D result letter in a coloured font tag, so "WLD" becomes a green W,
		// red L and black D. The replaces can run in sequence because the inserted markup holds no
		// capital W, L or D besides the wrapped letter; other characters pass through unchanged.
		String formHome = currentMatch.getString(AppConstant.OBJECT_MATCH_HOME_FORM).replace("W", "<font color='green'>W</font>")
	                .replace("L", "<font color='red'>L</font>").replace("D", "<font color='black'>D</font>");
		// SPANNABLE keeps the colour spans produced by the HTML parse.
		tvFormHome.setText(Html.fromHtml(formHome), TextView.BufferType.SPANNABLE);
		
		String formAway = currentMatch.getString(AppConstant.OBJECT_MATCH_AWAY_FORM).replace("W", "<font color='green'>W</font>")
	                .replace("L", "<font color='red'>L</font>").replace("D", "<font color='black'>D</font>");
		tvFormAway.setText(Html.fromHtml(formAway), TextView.BufferType.SPANNABLE);
		
		tvTip.setText(currentMatch.getString(AppConstant.OBJECT_MATCH_TIPINFO));
		tvPick.setText(currentMatch.getString(AppConstant.OBJECT_MATCH_PICKTEAM));
		// The rate field is read as an integer, so the bar is set to a whole number of stars.
		ratingBar.setRating(currentMatch.getInt(AppConstant.OBJECT_MATCH_RATE));
	}
}
