/*
 * Shows the tips from Application.getTips() in a ListView and opens a TipFragment for the tapped
 * one through switchFragment. onCreateView sets the title, records two analytics events, inflates
 * the layout and binds a TipsListAdapter. The same list backs both the adapter and the tap lookup,
 * so a row position is also an index into tips.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Tip;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.zentatix.ZentaTixCTagManager;
import com.dalnetix.drivesmart.util.AdTracker;
import com.dalnetix.drivesmart.view.TipsListAdapter;

import java.util.List;

public class TipsFragment extends SlideMenuFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = TipsFragment.class.getSimpleName();

    private ListView listView;

    private List<Tip> tips;
    private TipsListAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle(R.string.tips_title_bar);

        AdTracker.trackEvent("tips_list", "list of tips");
        ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent("Driving_tips::::Driving_tips_list","Consejos_conduccion::::Lista_consejos_conduccion","tips_list");

        // Inflated without a parent view, so layout params on the root element of fragment_tips
        // are not applied from a container here.
        View view = inflater.inflate(R.layout.fragment_tips, null);
        listView = (ListView) view.findViewById(R.id.listView);

        // The list instance is kept in a field so goToTipByPosition indexes exactly the rows the
        // adapter shows.
        tips = Application.getTips();
        listAdapter = new TipsListAdapter(getActivity(), tips, R.layout.list_item_tips);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        goToTipByPosition(position);
    }

    /**
     * Position comes straight from the ListView click, so it lies within tips. The detail event
     * sends the tip's title resource id as text.
     */
    private void goToTipByPosition(int position) {
        TipFragment fragment = new TipFragment();
        fragment.setTip(tips.get(position));
        switchFragment(fragment);
        AdTracker.trackEvent("tips_detail", String.valueOf(tips.get(position).getTitleResourceId()));
    }
}
