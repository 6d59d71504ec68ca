/*
 * Runs find-in-page over a web view that shows a document. Text typed into an edit field becomes
 * an Rx stream that is debounced for 500 ms, and each new distinct value starts the web view's
 * find. The find listener then updates a "n of m Matches" label and shows or hides the
 * previous/next arrows. Showing the bottom search bar moves the subscription to the bar's own
 * field, and hiding the bar moves it back to the field given to setmEditText, so one field drives
 * the search at a time. Match counters, the step-back flag and the saved scroll position are
 * static, so every instance shares them.
 */
package pelsaTra.vReader.controls.inDocumentSearch;

import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSWebView;

import org.zalvatec.component.vreader.R;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.events.OnTextChangeEvent;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import pelsaTra.iface.vReader.VR2RichtextDocument;

public class InDocumentSearchController {
    protected String TAG = "InDocumentSearchController";

    protected VR2RichtextDocument mDocument;
    protected FMSWebView mWebview;
    protected RelativeLayout bottomSearchLayout;
    private FMSEditText mEditText;
    private Subscription subscription;
    /**
     * Starts true. A new search text sets it to false, and reaching the first match sets it back
     * to true. While it is false, a finished result that lands past the first match steps back one
     * match.
     */
    private static boolean blockSearch = true;

    private static int mSearchAmount;
    private static int mCurrentSearchMatch;
    /**
     * -1 means no scroll position has been saved, and isPosWebViewSaved tests for exactly that
     * value.
     */
    public static int currentPosWebView = -1;

    public InDocumentSearchController(VR2RichtextDocument mDocument, FMSWebView mWebview, RelativeLayout bottomSearchLayout) {
        this.mDocument = mDocument;
        this.mWebview = mWebview;
        this.bottomSearchLayout = bottomSearchLayout;
        showBottomSearchEditText();

    }

    /**
     * The returned subscription overwrites the field without releasing the old one, so the caller
     * must unsubscribe any earlier one first, as the show and hide panel methods do.
     */
    public void subscribeToSearchInTopic(FMSEditText editText) {
        // Debounce runs on the io scheduler, so observeOn brings delivery back to the main thread
        // for the web view calls. For example, typing "a", "ab", "abc" within 500 ms yields one
        // call with "abc".
        subscription = textToFindChanged(editText)
                .debounce(500, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    // This value is kept per subscription, so a new subscription starts from "".
                    // An empty first value is skipped, and a repeat of the last text is not
                    // searched again.
                    String previusSearch = "";

                    @Override
                    public void call(Object o) {
                        if (!previusSearch.equals(o.toString())) {
                            previusSearch = o.toString();
                            blockSearch = false;
                            findAndHightlightItems(o.toString());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.d(FMSApplication.APP_LOG_TAG, TAG + " Error: " + throwable.getMessage());
                    }

                });
    }

    /**
     * Below API 16 it uses the blocking findAll and reflectively calls setFindIsUp so the matches
     * are highlighted; any failure there is swallowed. Newer versions search asynchronously. The
     * listener is installed again on every call and replaces the previous one.
     */
    private void findAndHightlightItems(String valueForSearch) {
        if (Build.VERSION.SDK_INT < 16) {
            mWebview.findAll(valueForSearch);
            try {
                Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
                m.invoke(mWebview, true);
            } catch (Throwable ignored) {
            }
        } else {
            mWebview.findAllAsync(valueForSearch);
        }
        mWebview.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int i, int i1, boolean b) {
                // i is the zero-based active match, i1 is the match count, and b says whether
                // counting is done. i=0 with i1=7 shows "1 of 7 Matches".
                int currentMatch = i + 1;
                mCurrentSearchMatch = currentMatch;
                mSearchAmount = i1;
                setSearchMatchPosition();
                setArrowsVisibility();
                // Once the count is done and the active match is between 2 and 49, it steps back
                // one match, and each step reports a new result here. For example, match 3 goes to
                // 2, then to 1, and reaching 1 sets blockSearch so the stepping stops.
                if (b) {
                    if (currentMatch == 1) {
                        blockSearch = true;
                    } else if (currentMatch > 1 && currentMatch < 50 && i1 > 0 && !blockSearch) {
                        findPreviousSearchMatch();
                    }
                }
                // A finished search with no matches scrolls back to the position saved when the
                // field gained focus.
                if (i1 == 0 && isPosWebViewSaved() && b)
                    setSavedPosWebView();
            }
        });
    }

    /**
     * Every text-change event is mapped to the field's whole current text, not to the event's
     * contents.
     */
    public Observable<String> textToFindChanged(final FMSEditText mSearchInTopic) {
        return ViewObservable.text(mSearchInTopic)
                .map(new Func1<OnTextChangeEvent, String>() {
                    @Override
                    public String call(OnTextChangeEvent textViewTextOnTextChangeEvent) {
                        return mSearchInTopic.getText().toString();
                    }
                });
    }

    /**
     * bottom bar
     */
    public void initBottomSearchBar() {
        // The bar starts hidden, with a reset label and an empty field, before its buttons are
        // wired.
        bottomSearchLayout.setVisibility(View.GONE);
        getBottomSearchMatchTextView().setText("No Matches");
        getBottomSearchEditText().setText("");

        getBottomBarButtonDone().setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done hides the panel, which hands the search back to the main field, and then
                // closes the keyboard.
                hideBottombarSearchPanel();
                KeyboardHelper.hideVirtualKayBord(getBottomSearchEditText().getContext(), getBottomSearchEditText());
            }
        }));
        getBottomBarButtonLeft().setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findPreviousSearchMatch();
            }
        }));
        getBottomBarButtonRight().setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findNextSearchMatch();
            }
        }));


        getBottomSearchEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus records the scroll position that a search with no matches
                // restores.
                if (hasFocus)
                    savePosWebView();
            }
        });

        // Keep the web view scrolled to its top while the search text changes.
        getBottomSearchEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mWebview.setScrollY(0);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mWebview.setScrollY(0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                mWebview.setScrollY(0);
            }
        });
        mWebview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public void showBottomSearchEditText() {
        getBottomSearchEditText().setVisibility(View.VISIBLE);
    }

    public void hideBottomSearchEditText() {
        getBottomSearchEditText().setVisibility(View.GONE);
    }

    /**
     * The main field's text is copied into the bar before the subscription moves to the bar's
     * field.
     */
    public void showBottombarSearchPanel() {
        getBottomSearchEditText().setText(getSearchValue());

        if (subscription != null)
            subscription.unsubscribe();
        subscribeToSearchInTopic(getBottomSearchEditText());
        bottomSearchLayout.setVisibility(View.VISIBLE);
    }

    public void hideBottombarSearchPanel() {
        if (subscription != null)
            subscription.unsubscribe();
        subscribeToSearchInTopic(getmEditText());
        bottomSearchLayout.setVisibility(View.GONE);
    }


    /**
     * These getters look the view up by id on each call and cache nothing.
     */
    private FMSButton getBottomBarButtonDone() {
        return (FMSButton) bottomSearchLayout.findViewById(R.id.bottom_bar_search_button_done);
    }

    private FMSButton getBottomBarButtonRight() {
        return (FMSButton) bottomSearchLayout.findViewById(R.id.bottom_bar_search_button_right);
    }

    private View getBottomBarButtonSeparator() {
        return bottomSearchLayout.findViewById(R.id.bottom_bar_search_button_separator);
    }

    private FMSButton getBottomBarButtonLeft() {
        return (FMSButton) bottomSearchLayout.findViewById(R.id.bottom_bar_search_button_left);
    }

    protected FMSEditText getBottomSearchEditText() {
        return (FMSEditText) bottomSearchLayout.findViewById(R.id.bottom_bar_search_find_in_topic);
    }

    private FMSTextView getBottomSearchMatchTextView() {
        return (FMSTextView) bottomSearchLayout.findViewById(R.id.bottom_bar_search_matches);
    }

    public void onDestroy() {
        Log.v(FMSApplication.APP_LOG_TAG, TAG + ": InDocumentSearchController onDestroy");
        // The subscription is released only while the bottom bar is not on screen.
        if (subscription != null & !bottomSearchLayout.isShown())
            subscription.unsubscribe();
    }

    /**
     * Does nothing here; the phone subclass overrides it to bind its own field.
     */
    public void initSearchContainer(View container) {

    }

    public String getSearchValue() {
        if (mEditText != null)
            return mEditText.getText().toString();
        return "";
    }

    /**
     * This updates the main field. Unless the value is empty or the bar has no field, it also
     * fills the bar's field and starts a find directly, without the debounce.
     */
    public void setSearchValue(String searchValue) {
        if (mEditText != null) {
            mEditText.setText(searchValue);
        }
        if (searchValue.length() == 0 || getBottomSearchEditText() == null)
            return;
        getBottomSearchEditText().setText(searchValue);
        findAndHightlightItems(searchValue);
    }

    public FMSEditText getmEditText() {
        return mEditText;
    }

    public void setmEditText(FMSEditText mEditText) {
        this.mEditText = mEditText;
    }

    /**
     * The arrows and their separator appear only when the last result reported at least one match.
     */
    private void setArrowsVisibility() {
        if (mSearchAmount == 0) {
            getBottomBarButtonRight().setVisibility(View.GONE);
            getBottomBarButtonSeparator().setVisibility(View.GONE);
            getBottomBarButtonLeft().setVisibility(View.GONE);
        } else {
            getBottomBarButtonRight().setVisibility(View.VISIBLE);
            getBottomBarButtonSeparator().setVisibility(View.VISIBLE);
            getBottomBarButtonLeft().setVisibility(View.VISIBLE);
        }
    }

    private void setSearchMatchPosition() {
        if (mSearchAmount == 0) {
            getBottomSearchMatchTextView().setText("No Matches");
        } else {
            // With mCurrentSearchMatch=3 and mSearchAmount=7 this shows "3 of 7 Matches".
            getBottomSearchMatchTextView().setText((mCurrentSearchMatch) + " of " + mSearchAmount + " Matches");
        }
    }

    /**
     * The label is redrawn right away from the stored counters, and the listener's next result
     * brings the new position. Nothing happens when there are no matches.
     */
    public void findNextSearchMatch() {
        if (mSearchAmount > 0) {
            mWebview.findNext(true);
            setSearchMatchPosition();
        }
    }

    public void findPreviousSearchMatch() {
        if (mSearchAmount > 0) {
            mWebview.findNext(false);
            setSearchMatchPosition();
        }
    }

    /**
     * The position is kept in the shared static field, so it outlives this instance.
     */
    public void savePosWebView() {
        if (mWebview != null)
            currentPosWebView = mWebview.getScrollY();
    }

    public void setSavedPosWebView() {
        if (mWebview != null)
            mWebview.setScrollY(currentPosWebView);
    }

    /**
     * Returns true once any position other than -1 has been stored.
     */
    public boolean isPosWebViewSaved() {
        return currentPosWebView != -1 ? true : false;
    }
}
