/*
 * Binds the counting radio group on the access-right screen to a Count value. The constructor
 * checks the button matching the given count, then listens for changes, storing the new count and
 * marking the activity modified.
 */
package com.melrato.keybutler.accessright.manager;

import android.widget.RadioGroup;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Count;

public class CountingManager {

    private Count mCount;
    private AccessRightActivity mActivity;

    public CountingManager(AccessRightActivity activity, Count count) {

        mActivity = activity;
        mCount = count;

        initOptions();

    }

    public Count getCount() {
        return mCount;
    }

    private void initOptions() {

        RadioGroup group = (RadioGroup) mActivity.ll.findViewById(R.id.counting_options);

        // Any count other than NO_LIMIT is shown as one-time.
        if(mCount == Count.NO_LIMIT) {

            group.check(R.id.no_limit);

        } else {

            group.check(R.id.one_time);

        }

        // Attached after the initial check, so setting the starting state does not trigger
        // setModified.
        group.setOnCheckedChangeListener(onOptionChanged);

    }

    private RadioGroup.OnCheckedChangeListener onOptionChanged =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    // An unknown id leaves the count unchanged but still marks the activity
                    // modified.
                    switch (checkedId) {
                        case R.id.no_limit:
                            mCount = Count.NO_LIMIT;
                            break;
                        case R.id.one_time:
                            mCount = Count.ONE_TIME;
                            break;
                    }

                    mActivity.setModified();

                }
            };

}
