/*
 * Drives the main dashboard screen, a three-pane sliding layout. The left pane holds an account
 * list, the centre holds gauges, target charts and a scrolling data list, and the right pane holds
 * a report list. requestPageData shows a progress dialog and sends three page-data requests.
 * Replies come back through the PageDataListener callbacks, which count them to hide the dialog
 * and pass each JSON payload to RefreshPageData on the UI thread. RefreshPageData writes values
 * into the centre views and refills four cached report lists, which the right-pane buttons copy
 * into the report adapter when clicked. Callbacks are registered only between onResume and
 * onPause, and a shake also reloads the data.
 */
package com.master;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.master.context.AccountInfo;
import com.master.context.Helper;
import com.master.context.ShakeListener;
import com.master.context.business.ReportList;
import com.master.context.business.ScrollData;
import com.master.net.PageDataRequest;
import com.master.net.PageDataResponse;
import com.master.widget.BidirSlidingLayout;
import com.master.widget.DashboardView;
import com.master.widget.RectangleChartView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements PageDataResponse.PageDataListener {
  private static final String TAG = "MainActivity";
  
  /**
   * Hosts the left menu, centre content and right menu. It is also used as a touch listener on the
   * report buttons and the scroll list, so a swipe that starts on them can still move the panes.
   */
  private BidirSlidingLayout mBidirSlidingLayout;
  private RelativeLayout mLeftLayout;
  private RelativeLayout mRightLayout;
  private TextView mReportTitleTextView;
  
  // left menu - account list
  private ListView mListViewAccountList;
  private Button mNewAccountButton;
  
  // right menu:
  private ListView mReportListView;
  
  // center page data views:
  private DashboardView mDashboardSalesSKURate;
  private DashboardView mDashboardOldStorageRate;
  private DashboardView mDashboardInventoryPressure;
  private DashboardView mDashboardPurchaseSalesRate;
  private DashboardView mDashboardSoldOutRate;
  private RectangleChartView mCurrentTargetView;
  private RectangleChartView mRecentlyTargetView;
  private ListView mScrollDataListView;
  
  private Context mCtx;
  private ScrollListAdapter mScrollDataAdapter;
  private AccountListAdapter mAccountListAdapter;
  private ArrayAdapter<ReportList> mReportListAdapter;
  /**
   * Report lists cached from the last payload that contained each key. Each stays null until such
   * a payload arrives, and the right-pane buttons copy them into mReportListAdapter when clicked.
   */
  private List<ReportList> mSalesReportList;
  private List<ReportList> mPurchaseReportList;
  private List<ReportList> mFinancialReportList;
  private List<ReportList> mInventoryReportList;
  
  /**
   * Shared response dispatcher from PageDataResponse.getInstance(). This activity registers with
   * it in onResume and unregisters in onPause.
   */
  private PageDataResponse mResponseHandler;
  /**
   * Counts replies, data or error, since the last requestPageData. It is used to hide the progress
   * dialog once the third reply arrives.
   */
  private int mResponseGotNum;
  
  /**
   * Shake detector that re-runs requestPageData. It is paused and resumed with the activity.
   */
  private ShakeListener mShaker;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    mCtx = this;
    mResponseHandler = PageDataResponse.getInstance();
    
    mShaker = new ShakeListener(this);
    // A shake reloads all page data and shows the progress dialog again.
    mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
      @Override
      public void onShake() {
        requestPageData();
      }
    });

    // Views must be found and adapters created before any payload is parsed, because
    // RefreshPageData writes straight into these fields.
    initView();
    requestPageData();
  }
  
  @Override
  protected void onPause() {
    // Stops shake detection and data callbacks while the activity is not in the foreground;
    // onResume restores both.
    mShaker.pause();
    mResponseHandler.unregisterDataListener(this);
    super.onPause();
  }
  
  @Override
  protected void onResume() {
    mShaker.resume();
    mResponseHandler.registerDataListener(this);
    super.onResume();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Long-pressing the content view, which initView registers for a context menu, inflates
    // main_menu here.
    getMenuInflater().inflate(R.menu.main_menu, menu);
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.main_diagnostic:
      break;
      
    // Exit shows the same confirmation dialog as the Back key.
    case R.id.main_exit:
      exit();
      break;

    default:
      return super.onContextItemSelected(item);
    }
    
    // Returning true marks the item as handled, so the menu looks no further.
    return true;
  }
  
  @Override
  public void onBackPressed() {
    // Back does not finish at once; exit() asks for confirmation first.
    exit();
  }
  
  public void OnDataReceived(JSONObject pageData) {
    // The post-increment compares the count from before this reply. After requestPageData resets
    // it to 0, the first and second replies see 0 and 1 and leave the dialog up. The third sees 2
    // and hides it, and any later reply also calls hide.
    if ((mResponseGotNum++) >= 2) {
      Helper.hideProgressDialog(mCtx);
    }
    
    // A null payload still counts toward the total above before it is dropped here.
    if (pageData == null) {
      Log.w(TAG, "Page data is empty, ignore...");
      return;
    }
    
    // Parsing touches views, so it is posted to the UI thread; runOnUiThread runs it at once if
    // already on that thread.
    runOnUiThread(new RefreshPageData(pageData));
  }

  public void OnErrorReceived(String error) {
    // Errors count toward the same total, so a failed request still lets the dialog close after
    // three replies.
    if ((mResponseGotNum++) >= 2) {
      Helper.hideProgressDialog(mCtx);
    }
  }
  
  /**
   * Applies one JSON payload to the screen. Each parse step reads only its own keys, so a payload
   * that carries only some sections leaves the other views as they were.
   */
  private class RefreshPageData implements Runnable {
    JSONObject mData;
    
    RefreshPageData(JSONObject data) {
      mData = data;
    }
    
    public void run() {
      parseTodayData();
      parseTargetData();
      parseScrollData();
      parseReportListData();
    }
    
    /**
     * optDouble returns NaN for a missing or non-numeric key, so each gauge keeps its previous
     * value unless the payload supplies a number. Values are narrowed to float for DashboardView.
     */
    private void parseTodayData() {
      double purchaseSalesRate = mData.optDouble("purchaseSalesRate");
      if (!Double.isNaN(purchaseSalesRate))
        mDashboardPurchaseSalesRate.setValue((float) purchaseSalesRate);
      
      double soldOutRate = mData.optDouble("soldOutRate");
      if (!Double.isNaN(soldOutRate))
        mDashboardSoldOutRate.setValue((float) soldOutRate);
      
      double inventory2alesRatio = mData.optDouble("inventory2alesRatio");
      if (!Double.isNaN(inventory2alesRatio))
        mDashboardInventoryPressure.setValue((float) inventory2alesRatio);
      
      double salesSKURate = mData.optDouble("salesSKURate");
      if (!Double.isNaN(salesSKURate))
        mDashboardSalesSKURate.setValue((float) salesSKURate);
      
      double oldStorageRate = mData.optDouble("oldStorageRate");
      if (!Double.isNaN(oldStorageRate))
        mDashboardOldStorageRate.setValue((float) oldStorageRate);
    }
    
    private void parseTargetData() {
      // Builds one bar per array element, in array order. An element that is not a JSON object
      // becomes 0, while an object without storeTargetRate yields NaN from optDouble. Example:
      // [{"storeTargetRate":80},"x"] gives {80.0, 0.0}.
      JSONArray currentTargetArray = mData.optJSONArray("targetRateByStore");
      if (currentTargetArray != null) {
        double[] targets = new double[currentTargetArray.length()];
        for (int i = 0; i < currentTargetArray.length(); i++) {
          JSONObject o = currentTargetArray.optJSONObject(i);
          targets[i] = o != null ? o.optDouble("storeTargetRate") : 0;
        }
        mCurrentTargetView.setDataset(targets);
      }

      // The monthly array is read with the same storeTargetRate key as the per-store array.
      JSONArray recentlyTargetArray = mData.optJSONArray("targetRateByMonth");
      if (recentlyTargetArray != null) {
        double[] targets = new double[recentlyTargetArray.length()];
        for (int i = 0; i < recentlyTargetArray.length(); i++) {
          JSONObject o = recentlyTargetArray.optJSONObject(i);
          targets[i] = o != null ? o.optDouble("storeTargetRate") : 0;
        }
        mRecentlyTargetView.setDataset(targets);
      }
    }
    
    private void parseScrollData() {
      // The adapter is cleared only when the key is present, so a payload without scrollDataList
      // keeps the current rows, including the six placeholders from initCenterPage. Non-object
      // entries are skipped, missing strings become empty, and a missing level becomes 0.
      JSONArray scrollDataList = mData.optJSONArray("scrollDataList");
      if (scrollDataList != null) {
        mScrollDataAdapter.clear();
        for (int i = 0; i < scrollDataList.length(); i++) {
          JSONObject data = scrollDataList.optJSONObject(i);
          if (data != null){
            ScrollData sd = new ScrollData();
            sd.detailUrl = data.optString("detailUrl");
            sd.title = data.optString("title");
            sd.value = data.optString("value");
            sd.level = data.optInt("level");
            mScrollDataAdapter.add(sd);
          }
        }
      }
    }
    
    /**
     * All four sections follow one pattern: create the list on first use, otherwise clear and
     * refill it in place. The buttons copy these lists into the report adapter only when clicked,
     * so the list on screen keeps its old rows until a section button is pressed again.
     */
    private void parseReportListData() {
      JSONArray salesArray = mData.optJSONArray("sales");
      if (salesArray != null) {
        if (mSalesReportList == null) {
          mSalesReportList = new ArrayList<ReportList>();
        } else {
          mSalesReportList.clear();
        }
        for (int i = 0; i < salesArray.length(); i++) {
          JSONObject o = salesArray.optJSONObject(i);
          if (o != null) {
            ReportList data = new ReportList();
            data.detailUrl = o.optString("detailUrl");
            data.title = o.optString("title");
            data.level = o.optInt("level");
            mSalesReportList.add(data);
          }
        }
      }

      JSONArray purchaseArray = mData.optJSONArray("purchase");
      if (purchaseArray != null) {
        if (mPurchaseReportList == null) {
          mPurchaseReportList = new ArrayList<ReportList>();
        } else {
          mPurchaseReportList.clear();
        }
        for (int i = 0; i < purchaseArray.length(); i++) {
          JSONObject o = purchaseArray.optJSONObject(i);
          if (o != null) {
            ReportList data = new ReportList();
            data.detailUrl = o.optString("detailUrl");
            data.title = o.optString("title");
            data.level = o.optInt("level");
            mPurchaseReportList.add(data);
          }
        }
      }

      JSONArray financialArray = mData.optJSONArray("finance");
      if (financialArray != null) {
        if (mFinancialReportList == null) {
          mFinancialReportList = new ArrayList<ReportList>();
        } else {
          mFinancialReportList.clear();
        }
        for (int i = 0; i < financialArray.length(); i++) {
          JSONObject o = financialArray.optJSONObject(i);
          if (o != null) {
            ReportList data = new ReportList();
            data.detailUrl = o.optString("detailUrl");
            data.title = o.optString("title");
            data.level = o.optInt("level");
            mFinancialReportList.add(data);
          }
        }
      }

      JSONArray inventoryArray = mData.optJSONArray("inventory");
      if (inventoryArray != null) {
        if (mInventoryReportList == null) {
          mInventoryReportList = new ArrayList<ReportList>();
        } else {
          mInventoryReportList.clear();
        }
        for (int i = 0; i < inventoryArray.length(); i++) {
          JSONObject o = inventoryArray.optJSONObject(i);
          if (o != null) {
            ReportList data = new ReportList();
            data.detailUrl = o.optString("detailUrl");
            data.title = o.optString("title");
            data.level = o.optInt("level");
            mInventoryReportList.add(data);
          }
        }
      }
    }
  }
  
  private void initView() {
    mBidirSlidingLayout = (BidirSlidingLayout) findViewById(R.id.bidir_sliding_layout);
    // The content pane is both the scroll target for the sliding layout and the view that owns the
    // long-press context menu.
    LinearLayout contentView = (LinearLayout) findViewById(R.id.content);
    
    // register on-touch listener, at the same time add scroll event
    mBidirSlidingLayout.setScrollEvent(contentView);
    
    // Register the ContextMenu to show when long press
    registerForContextMenu(contentView);
    
    initLeftPage();
    initCenterPage();
    initRightPage();
  }
  
  private void initLeftPage() {
    mLeftLayout = (RelativeLayout) findViewById(R.id.left_menu);
    mListViewAccountList = (ListView) findViewById(R.id.listViewAccountList);
    mAccountListAdapter = new AccountListAdapter(mCtx);
    // Accounts come from the stored history and fill the adapter once here. Entries are later
    // removed by the row delete buttons.
    List<AccountInfo> accounts = AccountInfo.AccountHelper.getHistoryAccountList(mCtx);
    for (AccountInfo info : accounts) {
      mAccountListAdapter.add(info);
    }

    mListViewAccountList.setAdapter(mAccountListAdapter);
    mListViewAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // switchAccount ignores a null account or one with an empty user name.
        AccountInfo account = mAccountListAdapter.getItem(position);
        switchAccount(account);
      }

    });

    mListViewAccountList.setOnTouchListener(new View.OnTouchListener() {
      // Raw X of the ACTION_DOWN that began the gesture. It is kept across calls so each move can
      // measure horizontal distance from it.
      float xDown;
      float xMove;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
          xDown = event.getRawX();
          break;
        }

        case MotionEvent.ACTION_MOVE: {
          xMove = event.getRawX();
          // A negative distance means a leftward swipe. More than 50 pixels left reveals the row's
          // delete button, more than 50 right hides it, and moves within 50 either way do nothing.
          // isRunning() keeps each further move event from starting another animation while one is
          // in progress.
          int distance = (int) (xMove - xDown);
          if ((distance < -50) && !ShowHideButtonTask.isRunning()) {
            // show delete button
            int pos = ((ListView) v).pointToPosition((int) event.getX(), (int) event.getY());
            if (pos > -1) {
              // getChildAt indexes only the visible rows, so the adapter position is offset by the
              // first visible one. With rows 3 onward shown, position 5 is child 2.
              View view = ((ListView) v).getChildAt(pos - ((ListView) v).getFirstVisiblePosition());
              ImageButton delBtn = (ImageButton) view.findViewById(R.id.btnAccountListDelete);
              // The tag carries the row's adapter position to the delete button's click handler in
              // AccountListAdapter.
              delBtn.setTag(pos);
              // The animation's full width is the button image's minimum width.
              new ShowHideButtonTask(delBtn, false)
                  .execute(delBtn.getDrawable().getMinimumWidth());
            }
          } else if ((distance > 50) && !ShowHideButtonTask.isRunning()) {
            // hide delete button
            int pos = ((ListView) v).pointToPosition((int) event.getX(), (int) event.getY());
            if (pos > -1) {
              View view = ((ListView) v).getChildAt(pos - ((ListView) v).getFirstVisiblePosition());
              ImageButton delBtn = (ImageButton) view.findViewById(R.id.btnAccountListDelete);
              delBtn.setTag(pos);
              new ShowHideButtonTask(delBtn, true)
                  .execute(delBtn.getDrawable().getMinimumWidth());
            }
          }
        }

        default:
          break;
        }

        // Returning false leaves the event to the ListView, so scrolling and item clicks still
        // work alongside the swipe check.
        return false;
      }
    });
    
    mNewAccountButton = (Button) findViewById(R.id.btnNewAccount);
    mNewAccountButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Opens LoginActivity to add an account, with CLEAR_TOP and an autologin extra of false.
        Intent intent = new Intent(mCtx, LoginActivity.class);
        // 设置intent的Flags属性
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("autologin", false);
        startActivity(intent);
      }
    });
  }
  
  private void initRightPage() {
    mRightLayout = (RelativeLayout) findViewById(R.id.right_menu);
    mReportTitleTextView = (TextView) findViewById(R.id.textViewReportTitle);
    mReportListView = (ListView) findViewById(R.id.listViewReport);
    // simple_list_item_1 shows each item's toString(), so that is the text each ReportList row
    // displays.
    mReportListAdapter = new ArrayAdapter<ReportList>(mCtx, android.R.layout.simple_list_item_1);
    mReportListView.setAdapter(mReportListAdapter);
    mReportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Opens DetailActivity with the tapped report's detailUrl, passed under the urlpath extra.
        ReportList item = mReportListAdapter.getItem(position);
        Intent intent = new Intent(mCtx, DetailActivity.class);
        intent.putExtra("urlpath", item.detailUrl);
        startActivity(intent);
      }
    });
    
    Button btnPurchase =  (Button) findViewById(R.id.btnPurchase);
    // Touches reach the sliding layout as well as the click listener, so a swipe that starts on a
    // button still moves the panes.
    btnPurchase.setOnTouchListener(mBidirSlidingLayout);
    btnPurchase.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // If this section has not arrived yet, the adapter keeps whatever rows it showed before,
        // while the title still changes.
        if (mPurchaseReportList != null) {
          mReportListAdapter.clear();
          for (ReportList item : mPurchaseReportList) {
            mReportListAdapter.add(item);
          }
        }
        mReportTitleTextView.setText("采购报表");
      }
    });
    
    Button btnSales =  (Button) findViewById(R.id.btnSale);
    btnSales.setOnTouchListener(mBidirSlidingLayout);
    btnSales.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same pattern as the purchase button, using the sales list.
        if (mSalesReportList != null) {
          mReportListAdapter.clear();
          for (ReportList item : mSalesReportList) {
            mReportListAdapter.add(item);
          }
        }
        mReportTitleTextView.setText("销售报表");
      }
    });
    
    Button btnInventory =  (Button) findViewById(R.id.btnInventory);
    btnInventory.setOnTouchListener(mBidirSlidingLayout);
    btnInventory.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same pattern, using the inventory list.
        if (mInventoryReportList != null) {
          mReportListAdapter.clear();
          for (ReportList item : mInventoryReportList) {
            mReportListAdapter.add(item);
          }
        }
        mReportTitleTextView.setText("库存报表");
      }
    });
    
    Button btnFinancial =  (Button) findViewById(R.id.btnFinancial);
    btnFinancial.setOnTouchListener(mBidirSlidingLayout);
    btnFinancial.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same pattern, using the financial list.
        if (mFinancialReportList != null) {
          mReportListAdapter.clear();
          for (ReportList item : mFinancialReportList) {
            mReportListAdapter.add(item);
          }
        }
        mReportTitleTextView.setText("财务报表");
      }
    });
  }
  
  private void initCenterPage() {
    // Dashboard - Sales/SKU rate
    mDashboardSalesSKURate = (DashboardView) findViewById(R.id.dashboardSalesSKURate);
    // Each gauge gets a pointer image, a title, a starting value of 0, a value range, a tick count
    // and coloured bands. parseTodayData later places values on these scales.
    mDashboardSalesSKURate.setPointer(R.drawable.small_gauge_pin);
    mDashboardSalesSKURate.setTitle(R.string.salesSKURate);
    mDashboardSalesSKURate.setValue(0.0f);
    mDashboardSalesSKURate.setValueRange(0, 100);
    mDashboardSalesSKURate.setGraduationNum(10);
    mDashboardSalesSKURate.setTextSize(9);
    mDashboardSalesSKURate.setGraduationGap(true);
    // Bands are set as separate ranges; on this gauge low values are red and high values green.
    mDashboardSalesSKURate.setRedRange(0, 50);
    mDashboardSalesSKURate.setYellowRange(60, 70);
    mDashboardSalesSKURate.setGreenRange(80, 100);

    // Dashboard - sold out rate
    mDashboardSoldOutRate = (DashboardView) findViewById(R.id.dashboardSoldOutRate);
    mDashboardSoldOutRate.setPointer(R.drawable.small_gauge_pin);
    mDashboardSoldOutRate.setTitle(R.string.soldOutRate);
    mDashboardSoldOutRate.setValue(0.0f);
    mDashboardSoldOutRate.setValueRange(0, 100);
    mDashboardSoldOutRate.setGraduationNum(10);
    mDashboardSoldOutRate.setTextSize(9);
    mDashboardSoldOutRate.setGraduationGap(true);
    mDashboardSoldOutRate.setRedRange(0, 30);
    mDashboardSoldOutRate.setYellowRange(40, 50);
    mDashboardSoldOutRate.setGreenRange(60, 100);

    // Dashboard - inventory pressure
    mDashboardInventoryPressure = (DashboardView) findViewById(R.id.dashboardInventoryPressure);
    mDashboardInventoryPressure.setPointer(R.drawable.main_gauge_pin);
    mDashboardInventoryPressure.setTitle(R.string.inventoryPressure);
    mDashboardInventoryPressure.setValue(0.0f);
    // Inventory pressure runs from 0 to 10 with the colours reversed: 0 to 4 green, 5 yellow, 6 to
    // 10 red.
    mDashboardInventoryPressure.setValueRange(0, 10);
    mDashboardInventoryPressure.setGraduationNum(10);
    mDashboardInventoryPressure.setGreenRange(0, 4);
    mDashboardInventoryPressure.setYellowRange(5, 5);
    mDashboardInventoryPressure.setRedRange(6, 10);
    mDashboardInventoryPressure.setTextSize(14);

    // Dashboard - purchase/sales rate
    mDashboardPurchaseSalesRate = (DashboardView) findViewById(R
        .id.dashboardPurchaseSalesRate);
    mDashboardPurchaseSalesRate.setPointer(R.drawable.mid_gauge_pin);
    mDashboardPurchaseSalesRate.setTitle(R.string.purchaseSalesRate);
    mDashboardPurchaseSalesRate.setValue(0.0f);
    // Purchase/sales rate uses a wider 0 to 200 scale with 8 ticks, and is green from 100 up.
    mDashboardPurchaseSalesRate.setValueRange(0, 200);
    mDashboardPurchaseSalesRate.setGraduationNum(8);
    mDashboardPurchaseSalesRate.setTextSize(10);
    mDashboardPurchaseSalesRate.setGraduationGap(true);
    mDashboardPurchaseSalesRate.setRedRange(0, 50);
    mDashboardPurchaseSalesRate.setYellowRange(60, 80);
    mDashboardPurchaseSalesRate.setGreenRange(100, 200);

    // Dashboard - old inventory rate
    mDashboardOldStorageRate = (DashboardView) findViewById(R.id.dashboardOldStorageRate);
    mDashboardOldStorageRate.setPointer(R.drawable.mid_gauge_pin);
    mDashboardOldStorageRate.setTitle(R.string.oldStorageRate);
    mDashboardOldStorageRate.setValue(0.0f);
    mDashboardOldStorageRate.setValueRange(0, 100);
    mDashboardOldStorageRate.setGraduationNum(10);
    mDashboardOldStorageRate.setTextSize(10);
    mDashboardOldStorageRate.setGraduationGap(true);
    // Old-storage rate is also reversed, with low values green and high values red.
    mDashboardOldStorageRate.setGreenRange(0, 30);
    mDashboardOldStorageRate.setYellowRange(40, 50);
    mDashboardOldStorageRate.setRedRange(60, 100);

    // Rectangle Chart View - Current target rate
    mCurrentTargetView = (RectangleChartView) findViewById(R.id.currentTargetView);
    mCurrentTargetView.setTitle("本月指标");
    mCurrentTargetView.setYAxisRange(0, 100);
    mCurrentTargetView.setYAxisLabels(5);
    // Five zeros give both target charts empty bars until parseTargetData replaces them. The same
    // array object is passed to both charts.
    double dataset[] = new double[5];
    mCurrentTargetView.setDataset(dataset);

    // Rectangle Chart View - recently target rate
    mRecentlyTargetView = (RectangleChartView) findViewById(R.id.recentlyTargetView);
    mRecentlyTargetView.setTitle("近5个月指标");
    mRecentlyTargetView.setYAxisRange(0, 100);
    mRecentlyTargetView.setYAxisLabels(5);
    mRecentlyTargetView.setDataset(dataset);

    mScrollDataListView = (ListView) findViewById(R.id.scrollDataListView);
    mScrollDataAdapter = new ScrollListAdapter(mCtx);
    // Six blank ScrollData rows fill the list before the first payload. parseScrollData clears
    // them when a scrollDataList arrives.
    for (int i = 0; i < 6; i++) {
      mScrollDataAdapter.add(new ScrollData());
    }
    
    mScrollDataListView.setAdapter(mScrollDataAdapter);
    mScrollDataListView.setOnTouchListener(mBidirSlidingLayout);
    mScrollDataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The tapped row's detailUrl goes to DetailActivity as urlpath, as in the report list.
        ScrollData item = mScrollDataAdapter.getItem(position);
        Intent intent = new Intent(mCtx, DetailActivity.class);
        intent.putExtra("urlpath", item.detailUrl);
        startActivity(intent);
      }
    });
  }
  
  private void requestPageData() {
    Helper.showProgressDialog(mCtx, R.string.loadingData);

    // The counter is reset before the three requests go out, so OnDataReceived and OnErrorReceived
    // count replies from zero for this round.
    mResponseGotNum = 0;
    PageDataRequest.requestTodayData();
    PageDataRequest.requestScrollData();
    PageDataRequest.requestReportList();
  }
  
  private void switchAccount(AccountInfo newAccount) {
    // Acts only on a non-null account with a non-empty user name. It slides back from the left
    // menu to the content, sends a login with the stored server, suite, user name and password,
    // then reloads the page data.
    if (newAccount != null && newAccount.getUserName().length() > 0) {
      mBidirSlidingLayout.scrollToContentFromLeftMenu();
      Log.d(TAG, "Switch to account: " + newAccount.getUserName());
      PageDataRequest.requestLogin(newAccount.getServer(), newAccount.getAccountSuite(),
          newAccount.getUserName(), newAccount.getPassword());
      
      requestPageData();
    }
  }
  
  /**
   * Animates a row's delete button width on a background thread. As a static nested class it holds
   * no implicit reference to the activity. Its running flag is static, so one flag guards the
   * swipe listener for every instance.
   */
  private static class ShowHideButtonTask extends AsyncTask<Integer, Integer, Integer> {

    private ImageButton mButton;
    private ViewGroup.LayoutParams mBtnLayoutParams;
    private boolean mIsHide;
    /**
     * Set in the constructor, which runs on the UI thread before execute(), so the flag is already
     * true when the next move event checks isRunning(). onPostExecute clears it.
     */
    private static boolean mTaskIsRunning;

    ShowHideButtonTask(ImageButton btn, boolean hide) {
      mButton = btn;
      mBtnLayoutParams = mButton.getLayoutParams();
      mIsHide = hide;
      mTaskIsRunning = true;
    }
    
    static boolean isRunning() {
      return mTaskIsRunning;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
      int originWidth = params[0];
      int width = 0;
      int speed = 5;
      if (!mIsHide) {
        while (width <= originWidth) {
          publishProgress(width);
          width += speed;
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      } else {
        width = originWidth;
        while(width >= 0) {
          publishProgress(width);
          width -= speed;
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }

      return mIsHide ? 0 : originWidth;
    }
    
    @Override
    protected void onPostExecute(Integer result) {
      // The final width applied is the drawable's width when shown, 0 when hidden.
      mBtnLayoutParams.width = result;
      mButton.setLayoutParams(mBtnLayoutParams);
      // Visibility is set after the final width, so a hidden button ends as GONE and takes no
      // space in the row.
      if (!mIsHide) {
        mButton.setVisibility(View.VISIBLE);
      } else {
        mButton.setVisibility(View.GONE);
      }
      
      mTaskIsRunning = false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      // Runs on the UI thread for each published step. The button stays visible in both directions
      // so the shrinking can be seen, and onPostExecute sets GONE at the end of a hide.
      mBtnLayoutParams.width = values[0];
      mButton.setLayoutParams(mBtnLayoutParams);
      mButton.setVisibility(View.VISIBLE);
    }

  }
  
  private void exit() {
    // Confirming finishes this activity. Cancel has no listener, so the dialog just closes.
    new AlertDialog.Builder(mCtx).setTitle(R.string.exitConfirmDialogTitle)
        .setPositiveButton(R.string.btnExit, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        }).setNegativeButton(R.string.btnCancel, null).show();
  }
  
  /**
   * Each row shows four labelled account fields and a delete button that the swipe listener
   * reveals. Resource id 0 is passed to the superclass because getView builds every row itself.
   */
  private class AccountListAdapter extends ArrayAdapter<AccountInfo> {
    private Context ctx;
    public AccountListAdapter(Context context) {
      super(context, 0);
      ctx = context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A new row is inflated on every call and convertView is not reused, so each row gets fresh
      // texts and a fresh delete listener.
      LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.account_list_item_layout, parent, false);
        TextView acNameView = (TextView) v.findViewById(R.id.textViewAccountListName);
        TextView serverView = (TextView) v.findViewById(R.id.textViewAccountListServer);
        TextView acSuiteView = (TextView) v.findViewById(R.id.textViewAccountListSuite);
        TextView usernameView = (TextView) v.findViewById(R.id.textViewAccountListUser);
        ImageButton delBtn = (ImageButton) v.findViewById(R.id.btnAccountListDelete);

        // set delete button listener
        delBtn.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // The position comes from the tag set by the swipe listener in initLeftPage. The
            // account is removed from the saved history, then from the adapter, which updates the
            // list.
            int position = (Integer) v.getTag();
            AccountInfo account = mAccountListAdapter.getItem(position);
            AccountInfo.AccountHelper.removeHistoryAccount(mCtx, account);
            mAccountListAdapter.remove(account);
          }
        });

        AccountInfo info = getItem(position);
        // Each line is the localized label, a colon, and the account's value.
        acNameView.setText(ctx.getResources().getString(R.string.accountname) + ": " + info.getAccountName());
        serverView.setText(ctx.getResources().getString(R.string.servername) + ": " + info.getServer());
        acSuiteView.setText(ctx.getResources().getString(R.string.accountsuite) + ": " + info.getAccountSuite());
        usernameView.setText(ctx.getResources().getString(R.string.username) + ": " + info.getUserName());
      return v;
    }
  }
  
  /**
   * Builds title/value rows for the centre scroll list and, like AccountListAdapter, inflates a
   * new view on each call.
   */
  private class ScrollListAdapter extends ArrayAdapter<ScrollData> {
    private Context ctx;
    public ScrollListAdapter(Context context) {
      super(context, 0);
      ctx = context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View v = inflater.inflate(R.layout.scrolldata_list_item_layout, parent, false);
      TextView title = (TextView) v.findViewById(R.id.title);
      TextView value = (TextView) v.findViewById(R.id.value);
      // Reads the item through mScrollDataAdapter, which is this same adapter once initCenterPage
      // has assigned it.
      ScrollData data = mScrollDataAdapter.getItem(position);
      title.setText(data.title);
      value.setText(data.value);
      return v;
    }
  }
}
