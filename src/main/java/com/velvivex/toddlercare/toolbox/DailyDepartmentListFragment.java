/*
 * Lists the classes from BabyData, leaving out entries whose class id is 0, and opens
 * EditDepartmentDailyFragment for the class that is tapped. The list field is shared by the
 * filtering step, the adapter and the click listener, so list positions match the rows on screen.
 * Back works as in the calendar fragment: it pops the parent ZFragment when there is one, and
 * otherwise pops itself.
 */
package com.velvivex.toddlercare.toolbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Department;

import java.util.ArrayList;
import java.util.Iterator;

public class DailyDepartmentListFragment extends ZFragment {

    /**
     * Set in onViewCreated and never null after that; filtering removes entries in place from this
     * list object.
     */
    ArrayList<Department> list;

    public static DailyDepartmentListFragment newInstance() {
        return new DailyDepartmentListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() != null && getParentFragment() instanceof ZFragment) {
                    ((ZFragment) getParentFragment()).popSelfFragment();
                } else {
                    popSelfFragment();
                }
            }
        });
        super.setCustomTitle(R.string.daily_calendar_month_class_title);

        list = BabyData.getInstance().getClasses();
        // A null result becomes an empty list, so the adapter shows zero rows instead of failing.
        if (list == null) {
            list = new ArrayList<Department>();
        }
        // drop entries whose class id is 0
        for (Iterator<Department> it = list.iterator(); it.hasNext(); ) {
            // Removing through the iterator avoids the ConcurrentModificationException that
            // calling list.remove inside a for-each loop would raise.
            if (it.next()._classId == 0) {
                it.remove();
            }
        }

        ListView listView = view.findViewById(R.id.list);
        listView.setAdapter(new DepartmentlistAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The position indexes the filtered list, which is the same list the adapter draws
                // from.
                Department department = list.get(position);
                // Uses the no-class string as the name when the class id is 0.
                String departName = department._classId != 0 ? department._name : getString(R.string.babylist_no_class);
                pushZFragment(EditDepartmentDailyFragment.newInstance(department._classId,
                        departName));
            }
        });
    }

    /**
     * Reads rows straight from the shared list; getItemId simply returns the position.
     */
    private class DepartmentlistAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            // Recycled rows reuse their ViewHolder from the tag, so findViewById runs once per
            // inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                v = getActivity().getLayoutInflater().inflate(
                        R.layout.listitem_singleline, null);
                holder.title = (TextView) v.findViewById(R.id.title);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            Department item = list.get(position);
            // Rows with class id 0 show the no-class string instead of the class name.
            if (item._classId == 0) {
                holder.title.setText(R.string.babylist_no_class);
            } else {
                holder.title.setText(item._name);
            }

            return v;
        }

        class ViewHolder {
            TextView title;
        }
    }
}
