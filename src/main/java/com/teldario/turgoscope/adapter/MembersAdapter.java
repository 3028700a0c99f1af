/*
 * Binds member records to list rows showing a round avatar, the name, a gender icon and a line
 * combining age, height and weight. Each part of that line is left out when its value is unset.
 * Views are inflated once per row and reused through a ViewHolder tag. Only the edit icon is wired
 * to the MemberOnClickListener given at construction, which receives the member and its position.
 * setData replaces the list and redraws.
 */
package com.teldario.turgoscope.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldario.turgoscope.R;
import com.teldario.turgoscope.bean.MemberBean;
import com.teldario.turgoscope.util.BitMapTools;
import com.teldario.turgoscope.util.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MembersAdapter extends BaseAdapter {

    private final MemberOnClickListener listener;
    private ArrayList<MemberBean.Params> params = new ArrayList<>();
    /**
     * Number of years from 1970 to the current calendar year, computed once when the adapter is
     * built.
     */
    private int baseYear;

    /**
     * 构造方法
     */
    public MembersAdapter(ArrayList<MemberBean.Params> list, MemberOnClickListener listener) {
        this.listener = listener;
        this.params = list;
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(System.currentTimeMillis()));
        baseYear = c.get(Calendar.YEAR) - 1970;
    }

    @Override
    public int getCount() {
        return params.size();
    }

    @Override
    public MemberBean.Params getItem(int position) {
        return params.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * View.setBackground was added in API level 16, and the NewApi lint check is suppressed for
     * this method.
     */
    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder Holder = null;
        // The context comes from the parent view, so the adapter keeps none of its own.
        final Context mContext = parent.getContext();

        if (convertView != null) {
            Holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(mContext, R.layout.item_member, null);
            Holder = new ViewHolder();
            Holder.iv_member_icon = (ImageView) convertView.findViewById(R.id.iv_member_icon);
            Holder.tv_member_name = (TextView) convertView.findViewById(R.id.tv_member_name);
            Holder.iv_member_sex = (ImageView) convertView.findViewById(R.id.iv_member_sex);
            Holder.iv_edit = (ImageView) convertView.findViewById(R.id.iv_edit);
            Holder.tv_member_infos = (TextView) convertView.findViewById(R.id.tv_member_infos);
            convertView.setTag(Holder);
        }
        final MemberBean.Params pa = params.get(position);
        Holder.tv_member_name.setText(pa.getName());
        // Gender 2 shows the girl icon and 1 the boy icon. Any other value clears the background,
        // so a recycled row does not keep the previous member's icon.
        if (pa.getGender() == 2) {
            Holder.iv_member_sex.setBackgroundResource(R.drawable.girl);
        } else if (pa.getGender() == 1) {
            Holder.iv_member_sex.setBackgroundResource(R.drawable.boy);
        } else {
            Holder.iv_member_sex.setBackground(null);
        }
        Holder.tv_member_infos.setText("");
        String h = "/" + mContext.getResources().getString(R.string.height) + (int) pa.getHeight() + "cm";
        String w = "/" + mContext.getResources().getString(R.string.weight) + (int) pa.getWeight() + "kg";
        String y = "";
        // A birthday of 0 or -1 is treated as unset and the age part stays empty. Otherwise the
        // age in years is read from the year entry returned by Tools.getOlde.
        if (pa.getBirthday() != 0 && pa.getBirthday() != -1) {
            int year = Tools.getOlde(Tools.convertTotime2(pa.getBirthday())).get("year");
            y = year + mContext.getResources().getString(R.string.year_old);
        }
        if (pa.getHeight() == 0) {
            h = "";
        }
        if (pa.getWeight() == 0) {
            w = "";
        }
        // The height and weight parts each begin with a slash, so when the age is empty the
        // leading slash is cut. With no birthday, height 170 and weight 60, the text becomes
        // <height label>170cm/<weight label>60kg. With all three unset it is empty.
        String result = y + h + w;
        if (result.startsWith("/")) {
            result = result.substring(1, result.length());
        }
        Holder.tv_member_infos.setText(result);
        // The avatar hex string is decoded to bytes, then to a bitmap, then drawn round.
        Bitmap bm = BitMapTools.convertBytesToBimap(mContext, BitMapTools.hexStringToBytes(pa.getAvatar()));
        Holder.iv_member_icon.setImageBitmap(BitMapTools.toRoundBitmap2(bm));
        // The handler is set again on each bind, so the captured member and position match the
        // row's current content.
        Holder.iv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMemberClick(pa, position);
            }
        });
        return convertView;
    }

    /**
     * Takes the new list by reference and redraws the rows.
     */
    public void setData(ArrayList<MemberBean.Params> data) {
        params = data;
        this.notifyDataSetChanged();
    }

    private static class ViewHolder {
        ImageView iv_member_icon;
        ImageView iv_member_sex;
        TextView tv_member_name;
        TextView tv_member_infos;
        ImageView iv_edit;
    }

    public interface MemberOnClickListener {
        void onMemberClick(MemberBean.Params params, int position);
    }
}
