/*
 * Binds a list of Parse match objects to the rows of a tip list, one row per match. The fragment
 * replaces listItem with query results and then calls notifyDataSetChanged, so getCount and
 * getItem read whatever list was last assigned. getView reuses a recycled row when its tag is a
 * ViewHolder, or else inflates a new row and caches its child views in a holder. It then fills the
 * price, teams, league, kick-off time, logos and rating from the match fields.
 */
package com.renvato.tip.betting.view.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.renvato.tip.betting.R;
import com.renvato.tip.betting.entity.AppConstant;
import com.renvato.tip.betting.entity.AppInstance;
import com.renvato.tip.betting.utils.ApiRequestController;
import com.renvato.tip.betting.utils.DateTimeUtils;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class TipListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Public so the owning fragment can swap in a whole new result list, and it starts empty so
     * getCount returns 0 before any data arrives.
     */
    public List<ParseObject> listItem;

    public TipListAdapter(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listItem = new ArrayList();
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public ParseObject getItem(int position) {
        return listItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Reuses a recycled row only when its tag is this adapter's holder type, so none of the
        // findViewById lookups run again.
        if (convertView != null && convertView.getTag().getClass().getSimpleName() == ViewHolder.class.getSimpleName()) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_list_tip, null);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.item_list_tip_price);
            holder.tvHomeName = (TextView) convertView.findViewById(R.id.item_list_tip_home_name);
            holder.tvAwayName = (TextView) convertView.findViewById(R.id.item_list_tip_away_name);
            holder.tvLeagueName = (TextView) convertView.findViewById(R.id.item_list_tip_league);
            holder.tvDate = (TextView) convertView.findViewById(R.id.item_list_tip_date);
            holder.imgHomeLogo = (NetworkImageView) convertView.findViewById(R.id.item_list_tip_home_logo);
            holder.imgAwayLogo = (NetworkImageView) convertView.findViewById(R.id.item_list_tip_away_logo);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.item_list_tip_rate);

            // The rating bar's progress drawable is a three-layer LayerDrawable, and each layer
            // gets its own star colour; this runs only when a row is first inflated, and recycled
            // rows keep the tint.
            LayerDrawable stars = (LayerDrawable) holder.ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(context.getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(context.getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(0).setColorFilter(context.getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);

            convertView.setTag(holder);
        }

        ParseObject obj = getItem(position);
        // A price label appears only for VIP matches with a positive price, e.g. VIP at 5 shows "5
        // Gold", while VIP at 0 or any free match hides it; both branches set visibility because a
        // recycled row may still show the previous match's state.
        if (obj.getString(AppConstant.OBJECT_MATCH_TYPE).equalsIgnoreCase(AppConstant.OBJECT_MATCH_TYPE_VIP) && obj.getInt(AppConstant.OBJECT_MATCH_PRICE) > 0) {
            holder.tvPrice.setVisibility(View.VISIBLE);
            holder.tvPrice.setText(obj.getInt(AppConstant.OBJECT_MATCH_PRICE) + " Gold");
        } else {
            holder.tvPrice.setVisibility(View.GONE);
        }
        holder.tvHomeName.setText(obj.getString(AppConstant.OBJECT_MATCH_HOME_TEAM));
        holder.tvAwayName.setText(obj.getString(AppConstant.OBJECT_MATCH_AWAY_TEAM));
        holder.tvLeagueName.setText(obj.getString(AppConstant.OBJECT_MATCH_LEAGUE));
        // Day/month and 24-hour time, with no year.
        holder.tvDate.setText(DateTimeUtils.stringFromDate(obj.getDate(AppConstant.OBJECT_MATCH_DATE), "dd/MM HH:mm"));

        // The default club drawable is what the view shows until a logo URL loads, or when no URL
        // is set.
        holder.imgHomeLogo.setDefaultImageResId(R.drawable.default_club);
        holder.imgAwayLogo.setDefaultImageResId(R.drawable.default_club);
        // Logos are fetched through the shared Volley image loader only when the team-logo setting
        // is on.
        if (AppInstance.isShowTeamLogo(context)) {
            holder.imgHomeLogo.setImageUrl(obj.getString(AppConstant.OBJECT_MATCH_HOME_LOGO), ApiRequestController.getInstance(context).getImageLoader());
            holder.imgAwayLogo.setImageUrl(obj.getString(AppConstant.OBJECT_MATCH_AWAY_LOGO), ApiRequestController.getInstance(context).getImageLoader());
        }

        // The integer rate field becomes the number of filled stars.
        holder.ratingBar.setRating(obj.getInt(AppConstant.OBJECT_MATCH_RATE));
        return convertView;
    }

    static class ViewHolder {
        private TextView tvHomeName;
        private TextView tvAwayName;
        private TextView tvDate;
        private TextView tvLeagueName;
        private TextView tvPrice;

        private NetworkImageView imgHomeLogo;
        private NetworkImageView imgAwayLogo;
        private RatingBar ratingBar;
    }

}
