/*
 * Binds rows from one or two SectionData groups into an Android BaseAdapter and decides, per row,
 * which action buttons, icons, badges and check marks show. setSectionList supplies the data and
 * sizes the CheckMatrixList, which remembers check state by position. getView maps a position
 * through getSelectedSectionData, sets local flags from status strings on the item, styles the row
 * from those flags, and then calls updateIconMode for the left icon and the delete-mode check
 * mark. Click handlers read the SelectedSectionData stored as each view's tag and forward it to
 * the registered listener interfaces. actionMode is set from outside and switches delete mode (2)
 * on; LOCK_BTN is a shared drawable that is rewritten while rows are bound.
 */
package com.melrato.ble.lime;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;

public class SectionedListAdapter extends BaseAdapter {
    /**
     * Row kinds stored in SelectedSectionData.itemType. getSelectedSectionData starts each result
     * as TYPE_HEADER and switches it to TYPE_GENERAL when it finds an item. The click handlers
     * ignore header rows.
     */
    private int TYPE_HEADER = 0;
    private int TYPE_GENERAL = 1;
    private int TYPE_FOOTER = 2;

    /**
     * Value 2 is delete mode (see getDeleteMode), where rows show check marks and taps toggle
     * them. Value 1 makes updateIconMode reset DataIndex. Any other value behaves as normal mode.
     */
    private int actionMode = 0;
    private Context mContext;
    private LayoutInflater mInflater;
    private onItemClickListener mListener;
    private onLongItemClickListener mLong_Listener;
    private onDeleteModeListener mDelListener;
    /**
     * setSectionList sets this when the first item of the first section is a LockItemData. getView
     * then renders every row as a lock row with battery, mute and OTA handling; otherwise it
     * renders client rows.
     */
    private boolean showBattery = false;
    /**
     * Rows are numbered across sections in list order, with no separate header rows, and getCount
     * sums the dataList sizes.
     */
    private ArrayList<SectionData> sectionsList = new ArrayList<SectionedListAdapter.SectionData>();
    /**
     * The constructor loads paddingTop from a dimension resource and paddingBottom stays 0. Both
     * feed the CentralButton padding in getView.
     */
    private int paddingTop = 0, paddingBottom = 0;
    private int marginLeft = 10;
    /**
     * Zero-based index into Check_List.Record_Now set by itemClicked in delete mode (dataIndex).
     * Reset to -1 by updateIconMode whenever actionMode is 1.
     */
    private int DataIndex = -1;

    /**
     * setSectionList builds this only when showBattery is true. It is indexed by
     * LockItemData.batteryType in the same order as the BATTERY_ constants; for example BATTERY_66
     * (3) picks the battery_3 drawable.
     */
    private Drawable[] batteryDrawableArray;

    private final int BODY_TEXT_COLOR;
    private final int HEADER_TEXT_COLOR;
    private final Drawable DELETE_BTN, GENERAL_BTN;
    private final String GIN_INDICATOR;
    /**
     * Pixel value of table_content_margin_large. It is used as the top margin of header rows and
     * as the right padding of CentralButton.
     */
    private int marginSize;

    /**
     * Index values into batteryDrawableArray. getView shows the sync date and mute icon, and
     * leaves the action buttons in place, only when batteryType is below BATTERY_NONE.
     */
    public static final int BATTERY_UNKNOWN = 0;
    public static final int BATTERY_ZERO = 1;
    public static final int BATTERY_33 = 2;
    public static final int BATTERY_66 = 3;
    public static final int BATTERY_FULL = 4;
    public static final int BATTERY_NONE = 5;

    /**
     * Not final because getView and updateIconMode replace it with a model-specific drawable
     * looked up by name. Each replacement affects every later row that draws LOCK_BTN until the
     * next replacement, so which icon a row gets depends on the order rows are bound.
     */
    private Drawable LOCK_BTN;
    private final Drawable DELETE_MARK_C;
    private final Drawable DELETE_MARK_M;
    private final Drawable DELETE_MARK_P;
    private final Drawable DELETE_MARK_F;
    private final Drawable DELETE_MARK_2;
    private final Drawable DELETE_MARK_OTA;
    private final Drawable DELETE_MARK_Question;
    private final Drawable MARK_C;
    private final Drawable MARK_M;
    private final Drawable MARK_P;
    private final Drawable MARK_F;
    private final Drawable MARK_2;
    private final Drawable MARK_OTA;
    private final Drawable MARK_Question;
    private final Drawable ADD_MARK_C;
    private final Drawable ADD_MARK_M;
    private final Drawable ADD_MARK_P;
    private final Drawable ADD_MARK_F;
    private final Drawable ADD_MARK_2;
    private final Drawable ADD_MARK_OTA;
    private final Drawable ADD_MARK_Question;
    private final Drawable Suspend_Card;
    private final Drawable Suspend_Code;
    private final Drawable Suspend_Phone;
    private final Drawable Suspend_Lock;
    private final Drawable iModal_0;
    private final Drawable iModal_1;
    private final Drawable iModal_2;
    private final Drawable iModal_3;
    private final Drawable iModal_4;
    private final Drawable iModal_5;
    private final Drawable iModal_6;
    private final Drawable iModal_7;

    /**
     * Values of BaseItemData.itemDataType. updateIconMode maps each value to a left icon: DELETED_
     * values choose DELETE_MARK icons, USER values choose MARK, ADD_MARK or Suspend icons, and
     * Modal values choose iModal icons.
     */
    public static final int IDT_ADMIN_LOCK = 1;
    public static final int IDT_GUEST_LOCK = 2;
    public static final int IDT_DELETED_USER = 3;
    public static final int IDT_ADMIN_DELETE = 4;
    public static final int IDT_USER = 0;
    public static final int IDT_USER_2 = 9;
    public static final int IDT_USER_C = 5;
    public static final int IDT_USER_M = 6;
    public static final int IDT_USER_P = 7;
    public static final int IDT_USER_F = 8;
    public static final int IDT_USER_OTA = 22;
    public static final int IDT_USER_Question = 24;
    public static final int IDT_DELETED_USER_C = 10;
    public static final int IDT_DELETED_USER_M = 11;
    public static final int IDT_DELETED_USER_P = 12;
    public static final int IDT_DELETED_USER_F = 13;
    public static final int IDT_DELETED_USER_2 = 14;
    public static final int IDT_DELETED_USER_OTA = 23;
    public static final int IDT_DELETED_USER_Question = 25;
    public static final int IDT_Modal_0 = 15;
    public static final int IDT_Modal_1 = 16;
    public static final int IDT_Modal_2 = 17;
    public static final int IDT_Modal_3 = 18;
    public static final int IDT_Modal_4 = 19;
    public static final int IDT_Modal_5 = 20;
    public static final int IDT_Modal_6 = 21;
    public static final int IDT_Modal_7 = 26;

    private final Drawable DELETE_Check;
    private final Drawable DELETE_Uncheck;

    /**
     * itemDataType value for which updateIconMode clears the compound drawables and sets no left
     * icon or check mark.
     */
    private final int IDT_DUMMY = -1;

    /**
     * Decides which CheckedTextView id itemClicked looks up. getView sets it to false on every
     * bind, so once any row is bound the lookup uses CentralBtn.
     */
    private boolean ShowMainBtn = true;

    /**
     * Set from the constructor argument. When it equals "FW_Update", updateIconMode hides the
     * enter icon on every row.
     */
    private String activity_select = "";

    /**
     * Two parallel lists indexed by row. Record_DB marks the rows updateIconMode has already
     * seeded in delete mode; Record_Now holds the current check state, 1 checked and 0 not.
     */
    private CheckMatrixList Check_List = new CheckMatrixList();
    /**
     * setSectionList fills this from the application context. It is the package passed to
     * getIdentifier when model icons are looked up by name.
     */
    private String PACKAGE_NAME = "";

    /**
     * Loads every color, string, dimension and drawable once, so binding a row only swaps
     * references. getView and setSectionList keep reading resources and system services through
     * mContext afterwards.
     */
    public SectionedListAdapter(Context c, String activity_mode) {
        activity_select = activity_mode;
        mContext = c;
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Colors
        BODY_TEXT_COLOR = mContext.getResources().getColor(R.color.table_content_text_color);
        HEADER_TEXT_COLOR = mContext.getResources().getColor(R.color.table_header_text_color);
        // Drawables
        DELETE_BTN = mContext.getResources().getDrawable(R.drawable.check_button);
        GENERAL_BTN = mContext.getResources().getDrawable(R.drawable.a_locklist_lock);
        GIN_INDICATOR = mContext.getResources().getString(R.string.gin_indicator);
        marginSize = mContext.getResources().getDimensionPixelOffset(R.dimen.table_content_margin_large);
        paddingTop = mContext.getResources().getDimensionPixelOffset(R.dimen.table_content_margin_small);

        LOCK_BTN = mContext.getResources().getDrawable(R.drawable.icon_admin_lock);
        // DELETE_MARK_M, DELETE_MARK_2 and DELETE_MARK_OTA load the same resource, so those types
        // look alike. The MARK and ADD_MARK groups repeat that pairing, and the F and Question
        // variants share resources across groups.
        DELETE_MARK_C = mContext.getResources().getDrawable(R.drawable.a_user_icon_card_delete);
        DELETE_MARK_M = mContext.getResources().getDrawable(R.drawable.a_user_icon_phone_delete);
        DELETE_MARK_P = mContext.getResources().getDrawable(R.drawable.a_user_icon_password_delete);
        DELETE_MARK_F = mContext.getResources().getDrawable(R.drawable.icon_finger_20);
        DELETE_MARK_2 = mContext.getResources().getDrawable(R.drawable.a_user_icon_phone_delete);
        DELETE_MARK_OTA = mContext.getResources().getDrawable(R.drawable.a_user_icon_phone_delete);
        DELETE_MARK_Question = mContext.getResources().getDrawable(R.drawable.icon_question_30);
        MARK_C = mContext.getResources().getDrawable(R.drawable.a_user_icon_card);
        MARK_M = mContext.getResources().getDrawable(R.drawable.a_user_icon_phone);
        MARK_P = mContext.getResources().getDrawable(R.drawable.a_user_icon_password);
        MARK_F = mContext.getResources().getDrawable(R.drawable.icon_finger);
        MARK_2 = mContext.getResources().getDrawable(R.drawable.a_user_icon_phone);
        MARK_OTA = mContext.getResources().getDrawable(R.drawable.a_user_icon_phone);
        MARK_Question = mContext.getResources().getDrawable(R.drawable.icon_question);
        ADD_MARK_C = mContext.getResources().getDrawable(R.drawable.a_user_icon_card_add);
        ADD_MARK_M = mContext.getResources().getDrawable(R.drawable.a_user_icon_phone_add);
        ADD_MARK_P = mContext.getResources().getDrawable(R.drawable.a_user_icon_password_add);
        ADD_MARK_F = mContext.getResources().getDrawable(R.drawable.icon_finger_20);
        ADD_MARK_2 = mContext.getResources().getDrawable(R.drawable.a_user_icon_phone_add);
        ADD_MARK_OTA = mContext.getResources().getDrawable(R.drawable.a_user_icon_phone_add);
        ADD_MARK_Question = mContext.getResources().getDrawable(R.drawable.icon_question_30);

        Suspend_Card = mContext.getResources().getDrawable(R.drawable.a_suspend_card);
        Suspend_Code = mContext.getResources().getDrawable(R.drawable.a_suspend_code);
        Suspend_Phone = mContext.getResources().getDrawable(R.drawable.a_suspend_phone);
        Suspend_Lock = mContext.getResources().getDrawable(R.drawable.a_suspend_lock);
        // iModal_0 uses the same resource as the starting LOCK_BTN. It is the fallback whenever a
        // model icon lookup by name fails.
        iModal_0 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock);
        iModal_1 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock_0100);
        iModal_2 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock_0200);
        iModal_3 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock_0300);
        iModal_4 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock_0400);
        iModal_5 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock_0500);
        iModal_6 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock_0410);
        iModal_7 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock_0602);

        DELETE_Check = mContext.getResources().getDrawable(R.drawable.check_button_c);
        DELETE_Uncheck = mContext.getResources().getDrawable(R.drawable.check_button_n);
    }

    /**
     * A null list is ignored and the previous data stays. Check_List is sized from all
     * sections, and it is appended to on every call, never cleared, so repeated calls grow it past
     * the row count.
     */
    public void setSectionList(ArrayList<SectionData> list) {
        if (list != null) {
            sectionsList = list;
            PACKAGE_NAME = mContext.getApplicationContext().getPackageName();

            // Check_List gets one zero per item of every section, so each row position has an
            // entry.
            if (sectionsList.size() > 0) {
                for (int i = 0; i < getCount(); i++) {
                    // add(i, 0) inserts rather than appends. On a repeat call the new zeros go in
                    // at the front and the older entries shift right; for example sections of 3
                    // and 2 items insert five zeros at indices 0 to 4 of each list.
                    Check_List.Record_DB.add(i, 0);
                    Check_List.Record_Now.add(i, 0);
                }
            }

            // Only when there are items
            if (sectionsList.size() > 0 && sectionsList.get(0).dataList.size() > 0) {
                // Only the first item decides the mode for the whole list. isInstance is false for
                // a plain BaseItemData, which gives client rows and leaves batteryDrawableArray
                // unset.
                showBattery = LockItemData.class.isInstance(sectionsList.get(0).dataList.get(0));

                // Setup battery icons
                if (showBattery) {
                    Drawable UNKNOWN = mContext.getResources().getDrawable(R.drawable.battery_q);
                    Drawable EMPTY = mContext.getResources().getDrawable(R.drawable.battery_1);
                    Drawable LOW = mContext.getResources().getDrawable(R.drawable.battery_2);

                    Drawable MID = mContext.getResources().getDrawable(R.drawable.battery_3);
                    Drawable HIGH = mContext.getResources().getDrawable(R.drawable.battery_4);
                    Drawable NONE = mContext.getResources().getDrawable(R.drawable.table_bg);

                    // The order must match BATTERY_UNKNOWN through BATTERY_NONE because
                    // batteryType indexes this array directly. BATTERY_NONE maps to the table_bg
                    // drawable.
                    batteryDrawableArray = new Drawable[]{
                            UNKNOWN,
                            EMPTY,
                            LOW,
                            MID,
                            HIGH,
                            NONE,
                    };
                }
            }
        }
    }

    /**
     * This listener receives plain row taps, delete-mode toggles with the new checked state, and
     * action-button taps with a code from 0 to 5.
     */
    public void setOnItemClickListener(onItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Receives long presses on the info area and on the info button through LockHideClicked.
     */
    public void setOnLongItemClickListener(onLongItemClickListener listener) {
        mLong_Listener = listener;
    }

    /**
     * Only itemLongClicked calls this listener.
     */
    public void setOnDeleteModeListener(onDeleteModeListener listener) {
        mDelListener = listener;
    }

    @Override
    public int getCount() {
        int totalCount = 0;
        for (SectionData section : sectionsList) {
            totalCount += section.dataList.size();
        }

        return totalCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the data. Callers resolve the item through
        // getSelectedSectionData.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Reuses the inflated row through the ViewHolder tag. Every view property set for one row must
     * therefore be reset here, or it carries over to the next row shown in the same view; that is
     * why each bind first hides the optional views and clears the click listeners. Status strings
     * set local flags, the flags drive visibility and styling, and updateIconMode runs after them
     * so its check mark and icon come last.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A newly inflated view gets its ViewHolder stored as its tag, while a recycled view
        // already carries one.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.a_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Stretches img_empty to the full display width in pixels on every bind.
        WindowManager window = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        holder.img_empty.getLayoutParams().width = point.x;
        int width = holder.img_empty.getLayoutParams().width;
        // Listeners are cleared first so a recycled view never keeps handlers from the row it
        // showed before.
        holder.listItemBG.setOnClickListener(null);
        holder.listItemBG.setOnLongClickListener(null);
        // getSelectedSectionData resolves a row only when there are one or two sections.
        // Everything below relies on getting a non-null result.
        SelectedSectionData selectedData = getSelectedSectionData(position);

        // User Delete
        boolean FixCheck = false;
        boolean ClientDelete = false;
        boolean ClientGhoast = false;
        boolean Float = false;
        boolean IsClient = false;
        boolean ShowSync = false;
        boolean notShowAll = false;
        boolean IsSuspend = false;

        // Each letter is checked on item_OTA_delete first and then on item_ClientStatus, and the
        // first matching letter wins. "D" sets only FixCheck, "E" also sets ClientDelete, "G" also
        // sets ClientGhoast, and "F" and "C" set only Float. For example, item_OTA_delete "1" with
        // item_ClientStatus "E" gives FixCheck and ClientDelete. Both strings must be non-null.
        if (selectedData.item.item_OTA_delete.equals("D") || selectedData.item.item_ClientStatus.equals("D")) {
            FixCheck = true;
        } else if (selectedData.item.item_OTA_delete.equals("E") || selectedData.item.item_ClientStatus.equals("E")) {
            FixCheck = true;
            ClientDelete = true;
        } else if (selectedData.item.item_OTA_delete.equals("G") || selectedData.item.item_ClientStatus.equals("G")) {
            FixCheck = true;
            ClientGhoast = true;
        } else if (selectedData.item.item_OTA_delete.equals("F") || selectedData.item.item_ClientStatus.equals("F")) {
            Float = true;
        } else if (selectedData.item.item_OTA_delete.equals("C") || selectedData.item.item_ClientStatus.equals("C")) {
            Float = true;
        }

        // Set tag for this list item's button
        holder.listItemBG.setTag(selectedData);
        holder.listItemInfo.setTag(selectedData);
        holder.img_empty.setTag(selectedData);
        holder.img_info.setTag(selectedData);
        holder.img_suspend_clients.setTag(selectedData);
        holder.img_logs.setTag(selectedData);
        holder.img_sync.setTag(selectedData);
        holder.img_delete.setTag(selectedData);
        holder.img_wifi.setTag(selectedData);

        // title_btn receives the text but is hidden straight after; the visible label is
        // CentralButton.
        holder.CentralButton.setText(selectedData.item.itemString);
        holder.title_btn.setText(selectedData.item.itemString);
        holder.title_btn.setVisibility(View.GONE);
        holder.batteryInfo.setVisibility(View.GONE);
        holder.sync_indicate.setVisibility(View.GONE);
        holder.sync_icon.setVisibility(View.GONE);
        holder.mute_icon.setVisibility(View.GONE);
        holder.OTA_icon.setVisibility(View.GONE);
        holder.customer_icon.setVisibility(View.GONE);
        holder.btn_enter.setVisibility(View.GONE);
        holder.circle_bar.setVisibility(View.GONE);
        holder.edt_Delete.setVisibility(View.GONE);
        // The firmware text comes from item_NewVer. Further down, the progress circle is hidden
        // when this text is empty or equals one of two status strings.
        holder.FW_version.setVisibility(View.VISIBLE);
        holder.FW_New.setGravity(Gravity.CENTER_VERTICAL);
        holder.FW_version.setText(selectedData.item.item_NewVer);
        holder.FW_New.setText(selectedData.item.item_NewVer);
        holder.sync_indicate.setText(selectedData.item.itemSyncDate);
        holder.badge.setVisibility(View.GONE);
        holder.unRead.setVisibility(View.GONE);
            // Header rows hide their whole view and only get a top margin of marginSize.
            if (selectedData.itemType == TYPE_HEADER) {
                holder.listItemBG.setBackgroundResource(R.drawable.list_header_bg);
                holder.FW_version.setVisibility(View.GONE);
                holder.FW_New.setVisibility(View.GONE);
                holder.LL_ShowRead.setVisibility(View.GONE);

                holder.listItemBG.setPadding(0, 0, 0, 0);
                RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) holder.listItemBG.getLayoutParams();
                lps.setMargins(0, marginSize, 0, 0);
                holder.listItemBG.setLayoutParams(lps);

                holder.listItemBG.setVisibility(View.GONE);
                holder.listItemInfo.setVisibility(View.GONE);
            } else {
                holder.CentralButton.setVisibility(View.VISIBLE);
                holder.LL_ShowRead.setVisibility(View.VISIBLE);

                if (!(FixCheck && Float)) {
                    holder.listItemBG.setOnClickListener(itemClicked);
                    holder.listItemInfo.setOnLongClickListener(LockHideClicked);
                    holder.img_info.setOnLongClickListener(LockHideClicked);
                    holder.img_empty.setOnClickListener(itemClicked);
                    holder.img_info.setOnClickListener(itemInfoClicked);
                    holder.img_suspend_clients.setOnClickListener(itemClientsClicked);
                    holder.img_logs.setOnClickListener(itemLogsClicked);
                    holder.img_sync.setOnClickListener(itemSyncClicked);
                    holder.img_delete.setOnClickListener(itemDeleteClicked);
                    holder.img_wifi.setOnClickListener(itemWifiClicked);
                }

                // The progress circle is turned on here and turned off again below when FW_version
                // holds one of the final status texts.
                holder.circle_bar.setVisibility(View.VISIBLE);
                holder.listItemBG.setBackgroundResource(R.drawable.list_body_bg);
                holder.listItemBG.setPadding(0, 0, 0, 0);
                RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) holder.listItemBG.getLayoutParams();
                lps.setMargins(0, 0, 0, 0);
                holder.listItemBG.setLayoutParams(lps);

                holder.CentralButton.setTextColor(BODY_TEXT_COLOR);
                // CENTER_VERTICAL and LEFT are distinct bit flags, so adding them gives the same
                // value as OR-ing them.
                holder.CentralButton.setGravity(Gravity.CENTER_VERTICAL + Gravity.LEFT);

                // Enabled state is restored for every body row because an earlier row bound to
                // this view may have disabled CentralButton.
                holder.CentralButton.setEnabled(true);
                holder.listItemBG.setEnabled(true);
                holder.listItemInfo.setEnabled(true);
                holder.img_empty.setEnabled(true);
                holder.img_info.setEnabled(true);
                holder.img_suspend_clients.setEnabled(true);
                holder.img_logs.setEnabled(true);
                holder.img_sync.setEnabled(true);
                holder.img_delete.setEnabled(true);
                holder.img_wifi.setEnabled(true);
                holder.CentralButton.setPadding(marginLeft, paddingTop, marginSize, paddingBottom);
                // The cast fails for plain BaseItemData client rows and leaves lockData null. The
                // lock branch below dereferences lockData, so showBattery must only be true when
                // every row is a LockItemData.
                LockItemData lockData = null;
                try {
                    lockData = (LockItemData) selectedData.item;
                } catch (Exception e) {
                }
                // On lock rows the battery label shows GIN_INDICATOR when GINPermission is set,
                // with the battery icon drawn to the right of the text.
                if (showBattery) {
                    holder.img_suspend_clients.setVisibility(View.GONE);
                    holder.img_delete.setVisibility(View.GONE);
                    holder.batteryInfo.setVisibility(View.VISIBLE);
                    String gi = (lockData.GINPermission) ? GIN_INDICATOR : "";
                    holder.batteryInfo.setText(gi);
                    // batteryType must lie in 0 to 5 to index batteryDrawableArray.
                    holder.batteryInfo.setCompoundDrawablesWithIntrinsicBounds(null, null, batteryDrawableArray[lockData.batteryType], null);
                    if (lockData.batteryType < BATTERY_NONE) {
                        holder.sync_indicate.setVisibility(View.VISIBLE);
                        holder.mute_icon.setVisibility(View.VISIBLE);
                        if (lockData.Mute_On) {
                            holder.mute_icon.setImageResource(R.drawable.img_mute);
                        } else {
                            holder.mute_icon.setImageResource(R.drawable.img_mute_not);
                        }
                    } else {
                        // On BATTERY_NONE rows, admin locks set notShowAll, which later hides
                        // every action button. Other types count as clients. Both lose the
                        // suspend, logs and sync buttons.
                        if (selectedData.item.itemDataType != IDT_ADMIN_LOCK) {
                            IsClient = true;
                        } else {
                            notShowAll = true;
                        }
                        holder.img_suspend_clients.setVisibility(View.GONE);
                        holder.img_logs.setVisibility(View.GONE);
                        holder.img_sync.setVisibility(View.GONE);
                    }
                    // OTA_On "O" and "F" choose the two OTA icons. Any other value leaves the icon
                    // hidden as set earlier.
                    if (lockData.OTA_On.equals("O")) {
                        holder.OTA_icon.setImageResource(R.drawable.icon_ota_claim);
                        holder.OTA_icon.setVisibility(View.VISIBLE);
                    } else if (lockData.OTA_On.equals("F")) {
                        holder.OTA_icon.setImageResource(R.drawable.icon_ota_not_claim);
                        holder.OTA_icon.setVisibility(View.VISIBLE);
                    }
                    // The Wi-Fi button stays only when Wifi_On is "1".
                    if (!lockData.Wifi_On.equals("1")) {
                        holder.img_wifi.setVisibility(View.GONE);
                    }

                    // ShowSync becomes true when show_sync is "1" or when the type is
                    // IDT_ADMIN_DELETE, and it later turns the label red.
                    if (lockData.show_sync.equals("1")) {
                        ShowSync = true;
                    } else {
                        ShowSync = false;
                    }

                    if (selectedData.item.itemDataType == IDT_ADMIN_DELETE) {
                        ShowSync = true;
                    }
                } else {                                                // Clients
                    // Client rows show the delete, info and suspend buttons, and Float rows hide
                    // suspend again. btn_enter gets an image from item_LockStatus, but it is
                    // hidden at the end of this branch.
                    IsClient = true;
                    holder.img_delete.setVisibility(View.VISIBLE);
                    holder.img_info.setVisibility(View.VISIBLE);
                    holder.img_suspend_clients.setVisibility(View.VISIBLE);
                    holder.img_logs.setVisibility(View.GONE);
                    holder.img_sync.setVisibility(View.GONE);
                    holder.img_wifi.setVisibility(View.GONE);
                    if (Float) {
                        holder.img_suspend_clients.setVisibility(View.GONE);
                    }

                    if (((BaseItemData) selectedData.item).item_LockStatus.equals("1")) {
                        holder.btn_enter.setImageResource(R.drawable.a_key_ope);
                    } else {
                        holder.btn_enter.setImageResource(R.drawable.a_key_close);
                    }

                    // A client whose status is "Admin" hides its delete, info and suspend buttons.
                    // Other clients get top_img_empty made invisible, which keeps its layout
                    // space.
                    if (selectedData.item.item_ClientStatus.equals("Admin"))
                    {
                        if (((BaseItemData) selectedData.item).item_LockStatus.equals("1")) {
                            holder.btn_enter.setImageResource(R.drawable.a_locklist_unlock);
                        } else {
                            holder.btn_enter.setImageResource(R.drawable.a_locklist_lock);
                        }
                        holder.img_delete.setVisibility(View.GONE);
                        holder.img_info.setVisibility(View.GONE);
                        holder.img_suspend_clients.setVisibility(View.GONE);
                    }
                    else
                        holder.top_img_empty.setVisibility(View.INVISIBLE);

                    holder.btn_enter.setVisibility(View.GONE);
                }
                // Looks up a model icon named icon_admin_lock_ plus DID_modal. getIdentifier
                // returns 0 for an unknown name and getDrawable then throws, so the catch falls
                // back to iModal_0. On client rows lockData is null, the dereference throws, and
                // the same fallback applies.
                try {
                    if (!lockData.DID_modal.equals("")) {
                        String image_str = "icon_admin_lock_" + lockData.DID_modal;
                        int resID = mContext.getResources().getIdentifier(image_str, "drawable", PACKAGE_NAME);
                        LOCK_BTN = mContext.getResources().getDrawable(resID);
                    }
                } catch (Exception e) {
                    LOCK_BTN = iModal_0;
                }
            }

        // A firmware text equal to the FW_Available or FWUpdated string, or an empty one, means
        // there is no progress to show.
        if (holder.FW_version.getText().toString().equals(mContext.getResources().getString(R.string.FW_Available)) ||
                holder.FW_version.getText().toString().equals(mContext.getResources().getString(R.string.FWUpdated)) || holder.FW_version.getText().toString().equals("")) {
            holder.circle_bar.setVisibility(View.GONE);
        }

        // Rows with FixCheck, ClientDelete or Float lose the click and enabled state on
        // CentralButton. Rows that are not Float also lose the info, delete and suspend buttons.
        if (FixCheck || ClientDelete || Float) {
            holder.CentralButton.setClickable(false);
            holder.CentralButton.setAlpha(100);
            holder.CentralButton.setEnabled(false);
            holder.CentralButton.setTextColor(holder.CentralButton.getTextColors().withAlpha(100));

            if (!Float) {
                holder.img_info.setVisibility(View.GONE);
                holder.img_delete.setVisibility(View.GONE);
                holder.img_suspend_clients.setVisibility(View.GONE);
            }
            holder.btn_enter.setVisibility(View.GONE);
            // ClientDelete and ClientGhoast rows show a status label. Rows with only FixCheck,
            // from "D", show no label.
            if (ClientDelete) {
                holder.edt_Delete.setVisibility(View.VISIBLE);
                holder.edt_Delete.setText(mContext.getResources().getString(R.string.UI_OTA_Deleted));
            } else if (ClientGhoast) {
                holder.edt_Delete.setVisibility(View.VISIBLE);
                holder.edt_Delete.setText(mContext.getResources().getString(R.string.UI_OTA_Ghoast));
            }
        }

        // For item_ClientSuspend, "R" and "RF" show the restore icon and mark the row suspended,
        // while "S" and "SF" show the suspend icon. The F variants use red text and force
        // ShowSync. Any other value leaves icon_suspend and tv_suspend as the recycled view had
        // them. The field must be non-null.
        if (((BaseItemData) selectedData.item).item_ClientSuspend.equals("R"))
        {
            holder.icon_suspend.setImageResource(R.drawable.a_slide_client_restore);
            holder.tv_suspend.setText(R.string.Client_Restore);
            holder.tv_suspend.setTextColor(Color.parseColor("#bebebe"));
            IsSuspend = true;
        } else if (((BaseItemData) selectedData.item).item_ClientSuspend.equals("RF"))
        {
            holder.icon_suspend.setImageResource(R.drawable.a_slide_client_restore);
            holder.tv_suspend.setText(R.string.Client_Restore);
            holder.tv_suspend.setTextColor(Color.RED);
            ShowSync = true;
            IsSuspend = true;
        } else if (((BaseItemData) selectedData.item).item_ClientSuspend.equals("S"))
        {
            holder.icon_suspend.setImageResource(R.drawable.a_slide_client_suspend);
            holder.tv_suspend.setText(R.string.Client_Suspend);
            holder.tv_suspend.setTextColor(Color.parseColor("#bebebe"));

        } else if (((BaseItemData) selectedData.item).item_ClientSuspend.equals("SF"))
        {
            holder.icon_suspend.setImageResource(R.drawable.a_slide_client_suspend);
            holder.tv_suspend.setText(R.string.Client_Suspend);
            holder.tv_suspend.setTextColor(Color.RED);
            ShowSync = true;
        }
        holder.CentralButton.setVisibility(View.VISIBLE);
        // Set to false before every updateIconMode call, so itemClicked looks up CentralBtn.
        ShowMainBtn = false;
        // Must run after the status flags are final, because it picks the check mark from
        // FixCheck, Float and ClientDelete and the suspended icons from IsSuspend.
        updateIconMode(holder.CentralButton, selectedData.item, position, holder.sync_icon, holder.customer_icon, holder.btn_enter, FixCheck, Float, ClientDelete,
                holder.badge, holder.top_img_empty, IsSuspend, convertView.getContext());
        // The label turns red when ShowSync is set or item_AccessSync is "1", and black otherwise.
        // This replaces any color set earlier in this bind, including the faded one.
        if (ShowSync || (selectedData.item.item_AccessSync != null && selectedData.item.item_AccessSync.equals("1"))) {
            holder.CentralButton.setTextColor(Color.RED);
        } else {
            holder.CentralButton.setTextColor(Color.BLACK);
        }

        // The unread badge shows only for "1". It was hidden at the start of the bind, so any
        // other value or null leaves it hidden.
        if (selectedData.item.item_unRead != null) {
            if (selectedData.item.item_unRead.equals("1")) {
                holder.unRead.setText("R");
                holder.unRead.show();
            }
        }

        // A fixed left padding of 40 pixels replaces the marginLeft padding set in the body
        // branch.
        holder.CentralButton.setPadding(40, paddingTop, marginSize, paddingBottom);
        // Client rows, and every row of a client list, get the closed key image, which becomes the
        // suspend lock when the row is suspended. In a client list, where showBattery is false,
        // the button is then hidden.
        if (!showBattery || IsClient) {
            holder.btn_enter.setImageResource(R.drawable.a_key_close);
            if (IsSuspend) {
                holder.btn_enter.setImageResource(R.drawable.a_suspend_lock);
            }
            if (!showBattery) {
                holder.btn_enter.setVisibility(View.GONE);
            }
        }

        // Admin locks with BATTERY_NONE hide every action button and the enter button.
        if (notShowAll) {
            holder.img_info.setVisibility(View.GONE);
            holder.img_logs.setVisibility(View.GONE);
            holder.img_sync.setVisibility(View.GONE);
            holder.img_wifi.setVisibility(View.GONE);

            holder.img_delete.setVisibility(View.GONE);
            holder.img_suspend_clients.setVisibility(View.GONE);
            holder.btn_enter.setVisibility(View.GONE);
        }

        // Whatever the branches set above, the battery label, mute icon, OTA icon and sync date
        // end up hidden on every row.
        holder.batteryInfo.setVisibility(View.GONE);
        holder.batteryInfo.setVisibility(View.GONE);
        holder.mute_icon.setVisibility(View.GONE);
        holder.OTA_icon.setVisibility(View.GONE);
        holder.sync_indicate.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Maps a flat position to its item. With two sections, positions past the first section's size
     * are shifted: with sizes 3 and 2, position 4 gives s = 1, the second item of section two.
     * sectionIndex and dataIndex both hold the index within the item's own section, so they do not
     * say which section the item is in. Any section count other than one or two returns null.
     */
    public SelectedSectionData getSelectedSectionData(int position) {
        SelectedSectionData result = new SelectedSectionData();
        result.dataIndex = -1;
        result.sectionIndex = 0;
        result.itemType = TYPE_HEADER;

        if (sectionsList.size() == 2) {
            SectionData section = sectionsList.get(0);
            if (position < section.dataList.size()) {
                result.item = section.dataList.get(position);
                result.itemType = TYPE_GENERAL;
                result.sectionIndex = position;
                result.dataIndex = position;
            } else {
                SectionData section2 = sectionsList.get(1);
                int s = position - sectionsList.get(0).dataList.size();
                result.item = section2.dataList.get(s);
                result.itemType = TYPE_GENERAL;
                result.sectionIndex = s;
                result.dataIndex = s;
            }

        } else if (sectionsList.size() == 1) {
            SectionData section = sectionsList.get(0);
            result.item = section.dataList.get(position);
            result.itemType = TYPE_GENERAL;
            result.sectionIndex = position;
            result.dataIndex = position;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Only actionMode 2 counts as delete mode.
     */
    public boolean getDeleteMode() {
        return actionMode == 2;
    }

    /**
     * Rows already on screen keep their look until getView binds them again.
     */
    public void setActionMode(int mode) {
        actionMode = mode;
    }

    /**
     * Outside delete mode, forwards the row to onItemClick(data). In delete mode, toggles the
     * row's check mark and reports the resulting state with onItemClick(data, boolean).
     */
    View.OnClickListener itemClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedSectionData data = (SelectedSectionData) v.getTag();

            if (!getDeleteMode() && data.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(data);
            } else if (getDeleteMode() && data.itemType != TYPE_HEADER) {
                CheckedTextView ctv;
                if (ShowMainBtn)
                    ctv = (CheckedTextView) v.findViewById(R.id.mainButton);
                else
                    ctv = (CheckedTextView) v.findViewById(R.id.CentralBtn);

                // Only rows whose item_OTA_delete is "1", "F" or empty can toggle. For other rows
                // the current state is left alone and reported again.
                if (data.item.item_OTA_delete.equals("1") || data.item.item_OTA_delete.equals("F") || data.item.item_OTA_delete.equals(""))
                    ctv.setChecked(!ctv.isChecked());

                // Zero-based, matching how updateIconMode indexes Record_Now.
                DataIndex = data.dataIndex;

                if (ctv.isChecked()) {
                    ctv.setCheckMarkDrawable(DELETE_Check);
                    mListener.onItemClick(data, true);
                    // Record_Now keeps the choice, so rebinding the row in delete mode draws the
                    // same mark.
                    Check_List.Record_Now.set(DataIndex, 1);
                } else {
                    ctv.setCheckMarkDrawable(DELETE_Uncheck);
                    mListener.onItemClick(data, false);
                    Check_List.Record_Now.set(DataIndex, 0);
                }

                // "E" and "G" rows end with no check mark image, whatever their state.
                if (data.item.item_OTA_delete.equals("E") || data.item.item_OTA_delete.equals("G")) {
                    ctv.setCheckMarkDrawable(null);
                }
            }
        }
    };

    /**
     * Each action button passes its own code: info 0, suspend clients 1, logs 2, sync 3, delete 4
     * and Wi-Fi 5. All of them are ignored in delete mode, on header rows, or when no listener is
     * set.
     */
    View.OnClickListener itemInfoClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedSectionData data = (SelectedSectionData) v.getTag();

            if (!getDeleteMode() && data.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(data, 0);
            }
        }
    };

    View.OnClickListener itemClientsClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedSectionData data = (SelectedSectionData) v.getTag();

            if (!getDeleteMode() && data.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(data, 1);
            }
        }
    };

    View.OnClickListener itemLogsClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedSectionData data = (SelectedSectionData) v.getTag();

            if (!getDeleteMode() && data.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(data, 2);
            }
        }
    };

    View.OnClickListener itemSyncClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedSectionData data = (SelectedSectionData) v.getTag();

            if (!getDeleteMode() && data.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(data, 3);
            }
        }
    };

    View.OnClickListener itemDeleteClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedSectionData data = (SelectedSectionData) v.getTag();

            if (!getDeleteMode() && data.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(data, 4);
            }
        }
    };

    View.OnClickListener itemWifiClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedSectionData data = (SelectedSectionData) v.getTag();

            if (!getDeleteMode() && data.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(data, 5);
            }
        }
    };

    /**
     * Returns true, consuming the long press, only when it has switched to delete mode.
     */
    View.OnLongClickListener itemLongClicked = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (!getDeleteMode() && mDelListener != null) {
                mDelListener.enterDeleteMode();

                return true;
            }

            return false;
        }
    };

    /**
     * Forwards a long press on the info area or info button with no delete-mode check. Returning
     * false lets the system handle the press when no listener is set.
     */
    View.OnLongClickListener LockHideClicked = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            SelectedSectionData data = (SelectedSectionData) v.getTag();

            if (mLong_Listener != null) {
                mLong_Listener.onLockClick(data);
                return true;
            }
            return false;
        }
    };

    /**
     * Puts the left icon into customer_icon and, in delete mode, the check mark on button. In
     * delete mode the first bind of a position seeds its state, with deleted types checked and the
     * others unchecked, and sets Record_DB. Later binds read Record_Now, and then the row's flags
     * override it. Positions index Check_List directly, so both lists need at least getCount
     * entries.
     */
    private void updateIconMode(CheckedTextView button, BaseItemData item, int position, ImageView sync_icon, ImageView customer_icon,
                                ImageView enter_icon, boolean FixCheck, boolean Float, boolean ClientDelete, BadgeView badge, ImageView top_img_empty,
                                boolean IsSuspend, Context context) {
        Drawable leftDrawable;
        button.setCheckMarkDrawable(null);  // clean the check circle image

        if (item.itemDataType == IDT_DUMMY) {
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            Drawable rightDrawable = enter_icon.getDrawable();

            if (actionMode == 2) {
                button.setCheckMarkDrawable(DELETE_BTN);
            }
            enter_icon.setImageDrawable(rightDrawable);

            // The enter icon is hidden on the firmware-update screen and in delete mode, and shown
            // otherwise.
            if (activity_select.equals("FW_Update") || actionMode == 2)
                enter_icon.setVisibility(View.GONE);
            else
                enter_icon.setVisibility(View.VISIBLE);

            leftDrawable = null;

            if (actionMode == 1) {                  // Reset the selected index
                DataIndex = -1;
            }
            // The OTA and Question deleted types reach the switch below only through IsDelete,
            // because this condition does not list them. An IsDelete item with a type that is not
            // a deleted type keeps leftDrawable null here.
            if (item.itemDataType == IDT_DELETED_USER_C || item.itemDataType == IDT_DELETED_USER_M
                    || item.itemDataType == IDT_DELETED_USER_P || item.itemDataType == IDT_DELETED_USER_F || item.itemDataType == IDT_DELETED_USER
                    || item.itemDataType == IDT_DELETED_USER_2 || item.IsDelete) {
                switch (item.itemDataType) {
                    case IDT_DELETED_USER_C:
                        leftDrawable = DELETE_MARK_C;
                        break;
                    case IDT_DELETED_USER_M:
                        leftDrawable = DELETE_MARK_M;
                        break;
                    case IDT_DELETED_USER_P:
                        leftDrawable = DELETE_MARK_P;
                        break;
                    case IDT_DELETED_USER_F:
                        leftDrawable = DELETE_MARK_F;
                        break;
                    case IDT_DELETED_USER_OTA:
                        leftDrawable = DELETE_MARK_OTA;
                        break;
                    case IDT_DELETED_USER_Question:
                        leftDrawable = DELETE_MARK_Question;
                        break;
                    case IDT_DELETED_USER_2:
                        leftDrawable = DELETE_MARK_2;
                        break;
                    case IDT_DELETED_USER:
                        leftDrawable = LOCK_BTN;
                        break;
                }

                if (actionMode == 2 && Check_List.Record_DB.get(position) == 0) {                    // Init fix cell
                    button.setCheckMarkDrawable(DELETE_Check);
                    button.setChecked(true);
                    Check_List.Record_DB.set(position, 1);
                    Check_List.Record_Now.set(position, 1);
                }
            } else {
                // Float rows use the ADD_MARK icons. IDT_USER uses LOCK_BTN, which getView may
                // have just replaced.
                if (Float) {
                    switch (item.itemDataType) {
                        case IDT_USER:
                            leftDrawable = LOCK_BTN;
                            break;
                        case IDT_USER_C:
                            leftDrawable = ADD_MARK_C;
                            break;
                        case IDT_USER_M:
                            leftDrawable = ADD_MARK_M;
                            break;
                        case IDT_USER_P:
                            leftDrawable = ADD_MARK_P;
                            break;
                        case IDT_USER_F:
                            leftDrawable = ADD_MARK_F;
                            break;
                        case IDT_USER_2:
                            leftDrawable = ADD_MARK_2;
                            break;
                        case IDT_USER_OTA:
                            leftDrawable = ADD_MARK_OTA;
                            break;
                        case IDT_USER_Question:
                            leftDrawable = ADD_MARK_Question;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Suspended card, phone, password and OTA users switch to the Suspend icons,
                    // and OTA shares Suspend_Phone. An unlisted type clears the icon.
                    switch (item.itemDataType) {
                        case IDT_USER_C:
                            leftDrawable = MARK_C;
                            if (IsSuspend) {
                                leftDrawable = Suspend_Card;
                            }
                            break;
                        case IDT_USER_M:
                            leftDrawable = MARK_M;
                            if (IsSuspend) {
                                leftDrawable = Suspend_Phone;
                            }
                            break;
                        case IDT_USER_P:
                            leftDrawable = MARK_P;
                            if (IsSuspend) {
                                leftDrawable = Suspend_Code;
                            }
                            break;
                        case IDT_USER_OTA:
                            leftDrawable = MARK_OTA;
                            if (IsSuspend) {
                                leftDrawable = Suspend_Phone;
                            }
                            break;
                        case IDT_USER_Question:
                            leftDrawable = MARK_Question;
                            break;
                        case IDT_USER_F:
                            leftDrawable = MARK_F;
                            break;
                        case IDT_USER_2:
                            leftDrawable = MARK_2;
                            break;
                        case IDT_USER:
                            leftDrawable = LOCK_BTN;
                            break;
                        default:
                            leftDrawable = null;
                            break;
                    }
                }

                // The first delete-mode bind of a row that is not deleted starts it unchecked.
                if (actionMode == 2 && Check_List.Record_DB.get(position) == 0) {               // Clear cell
                    button.setCheckMarkDrawable(DELETE_Uncheck);
                    button.setChecked(false);
                    Check_List.Record_DB.set(position, 1);
                    Check_List.Record_Now.set(position, 0);
                }
            }

            // Record_Now decides the mark first. After that, ClientDelete removes the image,
            // FixCheck forces it checked and Float forces it unchecked. ClientDelete is tested
            // first because it always comes with FixCheck.
            if (actionMode == 2) {
                if (Check_List.Record_Now.get(position) == 1) {
                    button.setCheckMarkDrawable(DELETE_Check);
                    button.setChecked(true);
                } else {
                    button.setCheckMarkDrawable(DELETE_Uncheck);
                    button.setChecked(false);
                }

                if (ClientDelete) {
                    button.setCheckMarkDrawable(null);
                } else if (FixCheck) {
                    button.setCheckMarkDrawable(DELETE_Check);
                    button.setChecked(true);
                } else if (Float) {
                    button.setCheckMarkDrawable(DELETE_Uncheck);
                    button.setChecked(false);
                }
            }

            // An admin lock with a model name reloads LOCK_BTN from icon_admin_lock_ plus
            // item_Model and falls back to iModal_0 when the name is unknown. With an empty model
            // it keeps whatever LOCK_BTN last held, possibly from another row.
            if (item.itemDataType == IDT_ADMIN_LOCK) {
                if (!item.item_Model.equals("")) {
                    try {
                        String image_str = "icon_admin_lock_" + item.item_Model;
                        int resID = context.getResources().getIdentifier(image_str, "drawable", PACKAGE_NAME);
                        LOCK_BTN = context.getResources().getDrawable(resID);
                    } catch (Exception e) {
                        LOCK_BTN = iModal_0;
                    }

                    //设置topImage的显示与否
                    if (item.item_ClientStatus.equals("Admin")) {
                        top_img_empty.setVisibility(View.GONE);
                    } else {
                        top_img_empty.setVisibility(View.INVISIBLE);
                    }
                }
                leftDrawable = LOCK_BTN;
            } else if (item.itemDataType == IDT_GUEST_LOCK)
                leftDrawable = LOCK_BTN;
            else if (item.itemDataType == IDT_ADMIN_DELETE)
                leftDrawable = LOCK_BTN;
            // A separate if chain, so a Modal type overrides any icon chosen above.
            if (item.itemDataType == IDT_Modal_0) {
                leftDrawable = iModal_0;
            } else if (item.itemDataType == IDT_Modal_1)
                leftDrawable = iModal_1;
            else if (item.itemDataType == IDT_Modal_2)
                leftDrawable = iModal_2;
            else if (item.itemDataType == IDT_Modal_3)
                leftDrawable = iModal_3;
            else if (item.itemDataType == IDT_Modal_4)
                leftDrawable = iModal_4;
            else if (item.itemDataType == IDT_Modal_5)
                leftDrawable = iModal_5;
            else if (item.itemDataType == IDT_Modal_6)
                leftDrawable = iModal_6;
            else if (item.itemDataType == IDT_Modal_7)
                leftDrawable = iModal_7;

            // The icon goes into customer_icon and the button's own compound drawables are
            // cleared, so the label itself never carries an icon.
            customer_icon.setImageDrawable(leftDrawable);
            customer_icon.setVisibility(View.VISIBLE);
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * One group of rows. Its dataList items are shown in order, with no header row of their own.
     */
    public static class SectionData {
        public String sectionHeader;
        public ArrayList<BaseItemData> dataList = new ArrayList<BaseItemData>();
    }

    /**
     * getView and itemClicked compare status fields by calling equals on them. item_OTA_delete,
     * item_ClientStatus and item_ClientSuspend must be non-null, as must item_LockStatus on client
     * rows and item_Model on admin locks. item_AccessSync and item_unRead may be null. IsDelete
     * sends updateIconMode down the deleted-icon path even for types that are not deleted types.
     */
    public static class BaseItemData {
        public String itemString;
        public int itemDataType;
        public boolean IsDelete;
        public String itemVersion;
        public String itemSyncDate;
        public String item_NewVer;
        public String item_OTA_delete;
        public String item_AccessSync;
        public String item_unRead;
        public String item_ClientStatus;
        public String item_Model;
        public String item_LockStatus;
        public String item_ClientSuspend;

        public BaseItemData(String string, int dataType, boolean deleteItem, String VerString, String SyncDate,
                            String NewVer, String OTA_delete, String Access_Sync, String unRead, String ClientStatus,
                            String Model_NM, String LockStatus, String ClientSuspend) {
            itemString = string;
            itemDataType = dataType;
            IsDelete = deleteItem;
            itemVersion = VerString;
            itemSyncDate = SyncDate;
            item_NewVer = NewVer;
            item_OTA_delete = OTA_delete;
            item_AccessSync = Access_Sync;
            item_unRead = unRead;
            item_ClientStatus = ClientStatus;
            item_Model = Model_NM;
            item_LockStatus = LockStatus;
            item_ClientSuspend = ClientSuspend;
        }
    }

    /**
     * A lock row with battery and device flags, and IsDelete is always false. The redeclared
     * item_Model, item_LockStatus and item_ClientSuspend fields hide the base ones. The
     * constructor writes the same values to both, and code holding a BaseItemData reference reads
     * the base copies. show_sync, OTA_On and Wifi_On must be non-null because getView calls equals
     * on them.
     */
    public static class LockItemData extends BaseItemData {
        /**
         * Index into batteryDrawableArray, one of the BATTERY_ constants.
         */
        int batteryType;
        boolean GINPermission;
        String show_sync;
        String DID_modal;
        String Ver_Str;
        String Bett_SyncDate;
        boolean Mute_On;
        String Ver_New;
        String OTA_delete;
        String Access_Sync;
        String OTA_On;
        String Wifi_On;
        String un_Read;
        String Client_Status;
        String item_Model;
        String item_LockStatus;
        String item_ClientSuspend;

        public LockItemData(String string, int dataType, int battery, boolean gin, String sync, String did_modal, String FW_Ver, String SyncDate,
                            boolean MuteOn, String FW_New, String OTA_delete, String Access_Sync, String OtaOn, String WifiOn, String unRead,
                            String ClientStatus, String Model, String LockStatus, String ClientSuspend) {
            super(string, dataType, false, FW_Ver, SyncDate, FW_New, OTA_delete, Access_Sync, unRead, ClientStatus, Model, LockStatus, ClientSuspend);
            this.batteryType = battery;
            this.GINPermission = gin;
            this.show_sync = sync;
            this.DID_modal = did_modal;
            this.Ver_Str = FW_Ver;
            this.Bett_SyncDate = SyncDate;
            this.Mute_On = MuteOn;
            this.Ver_New = FW_New;
            this.OTA_delete = OTA_delete;
            this.Access_Sync = Access_Sync;
            this.OTA_On = OtaOn;
            this.Wifi_On = WifiOn;
            this.un_Read = unRead;
            this.Client_Status = ClientStatus;
            this.item_Model = Model;
            this.item_LockStatus = LockStatus;
            this.item_ClientSuspend = ClientSuspend;
        }
    }

    /**
     * The tag object stored on each row's clickable views and passed to the listeners. dataIndex
     * and sectionIndex are both relative to the item's own section.
     */
    public static class SelectedSectionData {
        public BaseItemData item;
        public int sectionIndex;
        public int dataIndex;
        public int itemType;
    }

    /**
     * Caches the child views of a_list_item so recycled rows skip findViewById. badge and unRead
     * are BadgeView objects attached to tv_sync and tv_unRead, created once per inflated row, and
     * unRead gets a fixed background color.
     */
    private class ViewHolder {
        public ViewHolder(View v) {
            listItemBG = (RelativeLayout) v.findViewById(R.id.listItemBG);
            batteryInfo = (TextView) v.findViewById(R.id.batteryInfo);
            sync_indicate = (TextView) v.findViewById(R.id.sync_indicate);
            sync_icon = (ImageView) v.findViewById(R.id.img_icon_sync);
            FW_version = (TextView) v.findViewById(R.id.FW_version);
            FW_New = (TextView) v.findViewById(R.id.FW_New);
            mute_icon = (ImageView) v.findViewById(R.id.img_mute);
            customer_icon = (ImageView) v.findViewById(R.id.img_customer);
            CentralButton = (CheckedTextView) v.findViewById(R.id.CentralBtn);
            title_btn = (CheckedTextView) v.findViewById(R.id.title_btn);
            btn_enter = (ImageView) v.findViewById(R.id.btn_enter);
            circle_bar = (ProgressBar) v.findViewById(R.id.circle_bar);
            edt_Delete = (TextView) v.findViewById(R.id.edt_Delete);
            OTA_icon = (ImageView) v.findViewById(R.id.img_otaLock);
            LL_ShowRead = (LinearLayout) v.findViewById(R.id.LL_ShowRead);
            badge = new BadgeView(v.getContext(), (TextView) v.findViewById(R.id.tv_sync));
            unRead = new BadgeView(v.getContext(), (TextView) v.findViewById(R.id.tv_unRead));
            unRead.setBadgeBackgroundColor(Color.parseColor("#34b01e"));

            listItemInfo = (RelativeLayout) v.findViewById(R.id.listItemInfo);
            img_empty = (RelativeLayout) v.findViewById(R.id.img_empty);
            img_info = (RelativeLayout) v.findViewById(R.id.img_info);
            img_suspend_clients = (RelativeLayout) v.findViewById(R.id.img_suspend_clients);
            img_logs = (RelativeLayout) v.findViewById(R.id.img_logs);
            img_sync = (RelativeLayout) v.findViewById(R.id.img_sync);
            img_delete = (RelativeLayout) v.findViewById(R.id.img_delete);
            img_wifi = (RelativeLayout) v.findViewById(R.id.img_wifi);
            icon_suspend = (ImageView) v.findViewById(R.id.icon_suspend);
            tv_suspend = (TextView) v.findViewById(R.id.tv_suspend);
            top_img_empty = (ImageView) v.findViewById(R.id.top_img_empty);
        }

        View listItemBG, img_empty;
        TextView batteryInfo;
        TextView sync_indicate;
        ImageView sync_icon;
        TextView FW_version;
        TextView FW_New;
        ImageView mute_icon;
        ImageView customer_icon;
        CheckedTextView CentralButton;
        CheckedTextView title_btn;               // Title button
        ImageView btn_enter;
        ProgressBar circle_bar;
        TextView edt_Delete;
        ImageView OTA_icon;
        LinearLayout LL_ShowRead;
        BadgeView badge, unRead;
        View listItemInfo;
        View img_info, img_suspend_clients, img_logs, img_sync, img_delete, img_wifi;
        ImageView icon_suspend;
        TextView tv_suspend;
        ImageView top_img_empty;    // 用于ADMIN tag 显示出来
    }

    /**
     * A non-static inner class, so each instance belongs to its adapter. Both lists grow only in
     * setSectionList and change only by set elsewhere.
     */
    public class CheckMatrixList {
        ArrayList<Integer> Record_DB = new ArrayList<Integer>();
        ArrayList<Integer> Record_Now = new ArrayList<Integer>();
    }

    /**
     * Three overloads tell apart a plain tap, a delete-mode toggle with its state, and an
     * action-button tap with its code.
     */
    public interface onItemClickListener {
        void onItemClick(SelectedSectionData item);

        void onItemClick(SelectedSectionData item, boolean status);

        void onItemClick(SelectedSectionData item, int btnID);
    }

    public interface onDeleteModeListener {
        void enterDeleteMode();
    }

    /**
     * Only the single-argument onLockClick is called by this adapter, from LockHideClicked.
     */
    public interface onLongItemClickListener {
        void onLockClick(SelectedSectionData item);

        void onLockClick(SelectedSectionData item, boolean status);
    }
}
