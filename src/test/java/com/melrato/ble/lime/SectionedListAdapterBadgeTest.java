/*
 * Builds a client-list adapter with one section of two clients, one with unread entries and one
 * without. It then renders the first row fresh and re-renders the same view for the second. This
 * checks that the badge is both shown and cleared when the row view is recycled.
 */
package com.melrato.ble.lime;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melrato.keybutler.KeyButlerTestRunner;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;

/**
 * The unread badge of a client row in the lock/client list: "R" over the row's tv_unRead when the client
 * has unread entries, and hidden again when the row is reused for a client without.
 */
@RunWith(KeyButlerTestRunner.class)
public class SectionedListAdapterBadgeTest {

    @Test
    public void unreadClientRowShowsBadge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SectionedListAdapter adapter = new SectionedListAdapter(activity, "Client");
        SectionedListAdapter.SectionData section = new SectionedListAdapter.SectionData();
        section.dataList.add(client("Ann", "1"));
        section.dataList.add(client("Bob", "0"));
        ArrayList<SectionedListAdapter.SectionData> sections = new ArrayList<SectionedListAdapter.SectionData>();
        sections.add(section);
        adapter.setSectionList(sections);
        FrameLayout list = new FrameLayout(activity);

        // A null convertView makes the adapter inflate a new row, which is where the badge is
        // created.
        View row = adapter.getView(0, null, list);
        BadgeView badge = unreadBadge(row);
        assertEquals("R", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Passing the same row as convertView is how the list recycles views, so the badge must be
        // hidden again rather than left from the earlier client.
        adapter.getView(1, row, list);
        assertEquals(View.GONE, unreadBadge(row).getVisibility());
    }

    /**
     * The second-to-last-but-three argument is the unread flag under test, "1" or "0"; the other
     * arguments are the same for both clients.
     */
    private static SectionedListAdapter.BaseItemData client(String name, String unRead) {
        return new SectionedListAdapter.BaseItemData(name, SectionedListAdapter.IDT_USER_C, false, "", "", "", "",
                "0", unRead, "", "", "0", "S");
    }

    /**
     * The badge sits beside tv_unRead in the frame that took the text view's place in the row.
     */
    private static BadgeView unreadBadge(View row) {
        ViewGroup frame = (ViewGroup) row.findViewById(R.id.tv_unRead).getParent();
        // The badge is the frame's second child, after tv_unRead itself.
        return (BadgeView) frame.getChildAt(1);
    }
}
