/*
 * Adds pull-to-refresh behaviour to an existing SwipeRefreshLayout wrapped around a ListView; both
 * are passed in, and the work is done on them rather than on this instance. The layout starts
 * disabled and idle. The refresh and scroll listeners are attached only when IsShow is true. After
 * that, the gesture is enabled while the list's first item is visible and disabled otherwise. A
 * refresh starts three background services after one second and hides the spinner after three
 * seconds through the class-wide IconHandler.
 */
package nfc.api.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.service.GeneralService;
import com.melrato.keybutler.ota.service.PendingRequestService;

public class SwipeExtend extends SwipeRefreshLayout
{
    //region Constructor
    private Context mContext;
    private ListView lv;
    private SwipeRefreshLayout SwipeLayoutList;

    public SwipeExtend(SwipeRefreshLayout SwipeLayout, ListView lv, Context context, boolean IsShow)
    {
        super(context);
        mContext = context;

        this.SwipeLayoutList = SwipeLayout;
        this.lv = lv;

        // 初始化
        SwipeLayoutList.setEnabled(false);
        SwipeLayoutList.setRefreshing(false);

        // When IsShow is false, no listener is attached, so the layout stays disabled and never
        // refreshes.
        if(IsShow== true)
        {
            goRun();
            RunScroll();
        }
    }

    /**
     * Shared by every instance and created when the class loads, so that load must happen on a
     * thread with a Looper. removeCallbacks with one instance's Runnable cancels only that
     * instance's pending close.
     */
    public static Handler IconHandler = new Handler();

    @Override
    public boolean canChildScrollUp()
    {
        boolean ret = true;
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Below API 14 the answer comes from child positions: true when the first visible position
        // is past 0 or the first child's top sits above the top padding. An empty list gives
        // false.
        if (sdk < 14)
        {
            if (lv instanceof AbsListView)
            {
                final AbsListView absListView = (AbsListView) lv;
                ret = absListView.getChildCount() > 0 &&
                        (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0).getTop() < absListView.getPaddingTop());
            }
            else
            {
                ret = lv.getScrollY() > 0;
            }
        }
        else
        {
            // A positive direction of 1 asks whether the list can still scroll toward its end.
            ret = ViewCompat.canScrollVertically(lv, 1);
        }
        return ret;
    }

    private boolean listIsAtTop()
    {
        return lv.getChildCount() == 0 || lv.getChildAt(0).getTop() == 0;
    }

    //endregion

    //region SwipeToRefresh Setting

    public void goRun()
    {
        // onScroll calls this again every time the top item is visible, so each step must give the
        // same result when repeated.
        SwipeLayoutList.setOnRefreshListener(onSwipeToRefresh);

        // 设置进度条颜色
        SwipeLayoutList.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);

        //這個參數常常在用ListVIew的時候有用,如果有一個listview位於所有view的底部，我們下拉產生滑動操作的時候肯定是不希望進度條要太靠下的，如果進度條也跟着其他元件一起下拉，進度條的位置是很不合理的，所以此方法可以設置進度條的起始和結束的位置，並且讓它不跟隨其他元件一起下拉
        SwipeLayoutList.setProgressViewOffset(false, 80, 130);

        //設置SwipeRefreshLayout觸發刷新的拖動距離，單位是像素
        SwipeLayoutList.setDistanceToTriggerSync(300);
    }

    private OnRefreshListener onSwipeToRefresh = new OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            // The spinner shows at once, while the services start only after the one-second delay.
            SwipeLayoutList.setRefreshing(true);

            // This Handler binds to the looper of the thread running onRefresh.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent intent_Poll = new Intent(mContext, EventPollingService.class);
                    mContext.startService(intent_Poll);

                    Intent intent_Send = new Intent(mContext, PendingRequestService.class);
                    // Asks the pending-request service to handle only the YOUNG generation.
                    intent_Send.putExtra("GENERATION", Generation.YOUNG);
                    mContext.startService(intent_Send);

                    Intent intent_General = new Intent(mContext, GeneralService.class);
                    mContext.startService(intent_General);

                }
            }, 1 * 1000);

            // 1 * 3 * 1000 = 3000 ms, so the spinner closes two seconds after the services start.
            IconHandler.postDelayed(timer_CloseSwipeToRefresh, 1 * 3 * 1000);
        }
    };

    private Runnable timer_CloseSwipeToRefresh = new Runnable()
    {
        @Override
        public void run()
        {
            if (SwipeLayoutList != null)
                SwipeLayoutList.setRefreshing(false);
        }
    };
    //endregion

    //region SwipeToRefresh RunScroll
    private void RunScroll()
    {
        lv.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // firstVisibleItem is 0 whenever the first row is even partly on screen, not only
                // when the list is scrolled fully to the top.
                if (firstVisibleItem == 0)
                {
                    // Cancels a pending close of the spinner only while it is not refreshing, so a
                    // running refresh still closes after three seconds.
                    if (!SwipeLayoutList.isRefreshing())
                        IconHandler.removeCallbacks(timer_CloseSwipeToRefresh);
                    SwipeLayoutList.setEnabled(true);
                    goRun();
                }
                else
                {
                    SwipeLayoutList.setEnabled(false);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // 滑动滚动条
                if (!canChildScrollUp())
                {
                    SwipeLayoutList.setEnabled(false);
                }
            }
        });
    }
    //endregion
}
