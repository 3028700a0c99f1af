/*
 * Supplies a ViewPager with one round avatar image per member, built from each member's
 * hex-encoded avatar, or a single default head image when the member list is empty. The image
 * views are created up front, in the constructor or in setData, and kept in Icons. params is held
 * in the same order, so one page position indexes both lists. Tapping a member page stores that
 * member in MyApplication.pa and opens AddMemberActivity with an edit_member extra. After setData,
 * the overridden notifyDataSetChanged and getItemPosition make the pager drop its current pages so
 * the new views appear.
 */
package com.teldario.turgoscope.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teldario.turgoscope.R;
import com.teldario.turgoscope.activity.AddMemberActivity;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.bean.MemberBean;
import com.teldario.turgoscope.util.BitMapTools;

import java.util.ArrayList;

public class IconsAdapter extends PagerAdapter {

    public ArrayList<View> Icons = new ArrayList<>();
    public ArrayList<MemberBean.Params> params = new ArrayList<>();
    /**
     * Number of upcoming getItemPosition calls that should still answer POSITION_NONE; it is set
     * from the page count in notifyDataSetChanged.
     */
    private int mChildCount = 0;
    public Context context;

    public IconsAdapter(Context context, ArrayList<MemberBean.Params> list) {
        this.context = context;
        this.params = list;
        Icons = new ArrayList<>();
        // An empty list still yields one placeholder page, so getCount is never zero; params stays
        // empty, so no click handler is attached to that page.
        if (list.size() == 0) {
            ImageView iv = new ImageView(context);
            iv.setImageResource(R.drawable.head_a);
            Icons.add(iv);
        } else {
            for (int i = 0; i < list.size(); i++) {
                ImageView iv = new ImageView(context);
                // The avatar hex string is decoded to bytes, then to a bitmap, then cropped round
                // before it is shown.
                Bitmap bm = BitMapTools.convertBytesToBimap(context, BitMapTools.hexStringToBytes(list.get(i).getAvatar()));
                iv.setImageBitmap(BitMapTools.toRoundBitmap2(bm));
                Icons.add(iv);
            }
        }
    }

    @Override
    public int getCount() {
        return Icons.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page's own view is removed; after setData it is no longer in Icons.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView view = (ImageView) Icons.get(position);
        container.addView(view);
        // With no members only the placeholder page exists and position would not index into
        // params, so a tap on it does nothing.
        if (params.size() != 0) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen member is handed over through the shared MyApplication.pa field
                    // rather than through the intent.
                    MyApplication.pa = params.get(position);
                    Intent it = new Intent(context, AddMemberActivity.class);
                    it.putExtra("into_Member", "edit_member");
                    context.startActivity(it);
                }
            });
        }
        return view;
    }

    public void setData(ArrayList<MemberBean.Params> data) {
        params = data;
        Icons = new ArrayList<>();
        if (data.size() == 0) {
            ImageView iv = new ImageView(context);
            iv.setImageResource(R.drawable.head_a);
            Icons.add(iv);
        } else {
            for (int i = 0; i < data.size(); i++) {
                ImageView iv = new ImageView(context);
                Bitmap bm = BitMapTools.convertBytesToBimap(context, BitMapTools.hexStringToBytes(data.get(i).getAvatar()));
                iv.setImageBitmap(BitMapTools.toRoundBitmap2(bm));
                Icons.add(iv);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        mChildCount = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Each of the first getCount() calls after a data change returns POSITION_NONE, so the
        // pager destroys and re-creates those pages with the new views; for 3 pages, calls one to
        // three return POSITION_NONE and later calls fall back to the default.
        if (mChildCount > 0) {
            mChildCount--;
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }
}
