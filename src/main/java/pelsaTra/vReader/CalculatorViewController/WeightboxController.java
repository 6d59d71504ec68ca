/*
 * Drives a weight input with a unit picker (lb, kg and, if a flag is set, g) and, for pounds only,
 * an ounce picker. Typed text, unit and ounces are turned into value_ by renderValue, which every
 * input path ends in, and observers are then notified. The constructor loads document defaults
 * through setDefaultValue and then lets restoreCache override them from SharedPreferences. Only
 * after that are the dialogs built, because the unit list depends on showGrams_. onSaveCache
 * stores the pounds part apart from the ounces, and restoreCache adds the ounces back through
 * renderValue.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.math.BigDecimal;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class WeightboxController extends NumericWithCoeffController implements OnControllerSaveRestoreCache {

    /**
     * Read from the document's flags in setDefaultValue, and decides whether the unit dialog
     * offers a third "g" item.
     */
    public boolean showGrams_;
    /**
     * Selected ounces, from 0 to 15 as offered by the ounce dialog; it only counts while the unit
     * is lb.
     */
    public int ozIndex_; // save
    /**
     * 0 means lb, 1 means kg, and any other value is treated as g by setCoeffIndex.
     */
    public int coeffIndex_; // save


    public WeightboxController(Activity activity, VR2CalculatorDocument.Control theControl, iCalculatorBuildListener notifyListener) {
        super(activity, theControl, notifyListener);
        this.view = new ControlView(activity, new CalculatorEditTwoButtonView(activity, theControl, notifyListener), notifyListener);
        this.wb = (VR2CalculatorDocument.Weightbox) theControl;

        // Defaults must be in place before restoreCache, so that a cached entry, when present,
        // overwrites them.
        setDefaultValue();

        this.restoreCache(activity.getApplicationContext());


        ((CalculatorEditTwoButtonView) view.view).edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View theEdit, boolean hasFocus) {


                // Leaving the field re-parses the text, so a typed number reaches observers
                // without any button being pressed.
                if (!hasFocus) {
                    renderValue();
                }

            }
        });


        TextView.OnEditorActionListener listenerOnSoftKBDone = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard action re-parses the text just as losing focus does, then hides the
                // keyboard; returning true consumes the action.
                WeightboxController.this.renderValue();

                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                return true;
            }
        };

        ((CalculatorEditTwoButtonView) view.view).edit.setOnEditorActionListener(listenerOnSoftKBDone);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle("Weight");
        String[] itemsTw;
        // Item positions match setCoeffIndex: 0 is lb, 1 is kg and 2 is g.
        if (showGrams_)
            itemsTw = new String[]{"lb", "kg", "g"};
        else itemsTw = new String[]{"lb", "kg"};
        builder.setItems(itemsTw, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                WeightboxController.this.setCoeffIndex(which);

            }
        });

        dialogCoeff = builder.create();

        AlertDialog.Builder builderOZ = new AlertDialog.Builder(activity);
        builderOZ.setCancelable(true);
        builderOZ.setTitle("Weight");
        // Sixteen entries, "0 oz" to "15 oz", so the chosen position equals the ounce count.
        String[] sItems = new String[16];
        for (int i = 0; i < sItems.length; i++) {
            sItems[i] = i + " oz";

        }
        builderOZ.setItems(sItems, new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                WeightboxController.this.setOzIndex(which);


            }
        });

        dialogOz = builderOZ.create();


        ((CalculatorEditTwoButtonView) view.view).buttonFirst.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                dialogCoeff.show();

                WeightboxController.this.onFocuseController(v);
            }
        });

        ((CalculatorEditTwoButtonView) view.view).buttonSecond.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                dialogOz.show();
                WeightboxController.this.onFocuseController(v);

            }
        });

        ((CalculatorEditTwoButtonView) view.view).setTextColor(Color.BLACK);

    }

    private AlertDialog dialogCoeff, dialogOz;
    private VR2CalculatorDocument.Weightbox wb;

    /**
     * Sets value_, valid_ and empty_ from the text. Text that does not parse, including empty
     * text, gives 0.0 and marks the control empty, and it is valid only if the document allows
     * empty values. In lb the ounces are added: "5" with 8 oz gives 5 + 8/16 = 5.5.
     */
    public void renderValue() {
        try {

            value_ = Double.parseDouble(((CalculatorEditTwoButtonView) view.view).edit.getText().toString());
            valid_ = true;
            empty_ = false;
        } catch (NumberFormatException exc) {
            value_ = 0.0;
            empty_ = true;
            valid_ = valid_when_empty_;
        }

        if (valid_) {
            if (coeffIndex_ == 0)
                value_ += ozIndex_ / 16.0;

            notifyObservers();
        }


        ((CalculatorEditTwoButtonView) view.view).changeCoordinates();

        notifyObservers();
    }

    /**
     * Switching units changes coefficient_ (lb 2.2, kg 1.0, g 1000.0), the unit label and whether
     * the ounce button shows, then re-renders so value_ gains or loses the ounce fraction.
     */
    public void setCoeffIndex(int index) {
        int lastCoeff = coeffIndex_;

        coeffIndex_ = index;
        String sWeightbox = "lb";
        if (coeffIndex_ == 0) {
            sWeightbox = "lb";
            coefficient_ = 2.2;
            // The ounce label is rewritten only when coming back to lb from another unit;
            // setOzIndex keeps it current otherwise.
            if (lastCoeff != 0)
                ((CalculatorEditTwoButtonView) view.view).setSecondText(ozIndex_ + " oz");
        } else if (coeffIndex_ == 1) {
            sWeightbox = "kg";
            coefficient_ = 1.0;
        } else {
            sWeightbox = "g";
            coefficient_ = 1000.0;
        }

        ((CalculatorEditTwoButtonView) view.view).setFirstText(sWeightbox);
        ((CalculatorEditTwoButtonView) view.view).buttonSecond.setVisibility(coeffIndex_ != 0 ? View.INVISIBLE : View.VISIBLE);

        renderValue();
        ((CalculatorEditTwoButtonView) view.view).changeCoordinates();
    }

    public void setOzIndex(int index) {
        ozIndex_ = index;

        ((CalculatorEditTwoButtonView) view.view).setSecondText(ozIndex_ + " oz");

        renderValue();
    }


    @Override
    public void setDefaultValue() {
        // Resets to the document's values. coeffIndex_ is cleared first, so the setCoeffIndex call
        // below sees lb as the previous unit.
        valid_when_empty_ = (wb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfValidWhenEmpty.i) != 0;
        showGrams_ = (wb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfWeightboxShowGrams.i) != 0;
        coeffIndex_ = 0;
        ozIndex_ = 0;

        if ((wb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfHasValue.i) != 0) {
            valid_ = true;
            empty_ = false;

            value_ = wb.GetValue();
            // A stored zero is shown as an empty field. Other values lose trailing zeros, so 2.50
            // is shown as "2.5".
            if (value_ != 0.0) {
                ((CalculatorEditTwoButtonView) view.view).edit.setText(BigDecimal.valueOf(value_).stripTrailingZeros().toPlainString());
            } else {
                ((CalculatorEditTwoButtonView) view.view).edit.setText("");
            }

        } else {
            empty_ = true;
            valid_ = valid_when_empty_;
            ((CalculatorEditTwoButtonView) view.view).edit.setText("");
        }

        // The unit comes from the document, and the ounces always start at 0; both calls
        // re-render.
        setCoeffIndex(wb.GetUnits());
        setOzIndex(0);
    }

    public void changeCoordinates() {
        ((CalculatorEditTwoButtonView) view.view).changeCoordinates();
    }

    @Override
    public void redrowControllerView(Activity theActivity, iCalculatorBuildListener calculatorBuildListener) {
        super.redrowControllerView(theActivity, calculatorBuildListener);
        // After the view is rebuilt, value_ is derived again from its current text and pickers.
        renderValue();
    }

    @Override
    public void onSaveCache(Context theActivity) {

        String sKey_Cache;

        // With no cache key the control does not take part in caching.
        if (control.getCacheValue() == null || control.getCacheValue().length() <= 0) return;

        sKey_Cache = control.getCacheValue();

        SharedPreferences prefs = theActivity.getSharedPreferences(SHARE_PPREFERENSE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit_prefs = prefs.edit();

        // A zero value is not written, so an earlier cached entry stays. In lb the ounce fraction
        // is subtracted, as it is kept separately in ozIndex_: 5 lb 8 oz (5.5) is stored as "5.0"
        // with ozIndex 8 and comes back as 5.5 after renderValue.
        if (value_ != 0.0) {
            edit_prefs.putString(sKey_Cache, String.valueOf(coeffIndex_ == 0 ? value_ - ozIndex_ / 16.0 : value_));
            edit_prefs.putInt(sKey_Cache + "_vr2_coeffIndex", coeffIndex_);
            edit_prefs.putInt(sKey_Cache + "_vr2_ozIndex", ozIndex_);

            // commit writes synchronously, so the entry is on disk before the method returns.
            edit_prefs.commit();
        }

    }

    @Override
    public void restoreCache(Context theActivity) {

        String sKey_Cache;

        // Without a cache key, or with no stored entry under it, the defaults from setDefaultValue
        // stay.
        if (control.getCacheValue() == null || control.getCacheValue().length() <= 0) return;

        sKey_Cache = control.getCacheValue();


        SharedPreferences prefs = theActivity.getSharedPreferences(SHARE_PPREFERENSE_NAME, Context.MODE_PRIVATE);
        if (prefs.contains(control.getCacheValue())) {

            // The stored text is parsed again here. For lb it holds only the whole-pound part,
            // because onSaveCache removed the ounces.
            value_ = Double.valueOf(prefs.getString(sKey_Cache, ""));
            coeffIndex_ = prefs.getInt(sKey_Cache + "_vr2_coeffIndex", 0);
            ozIndex_ = prefs.getInt(sKey_Cache + "_vr2_ozIndex", 0);

            if (value_ != 0.0) {
                ((CalculatorEditTwoButtonView) view.view).edit.setText(BigDecimal.valueOf(value_).stripTrailingZeros().toPlainString());
            } else {
                ((CalculatorEditTwoButtonView) view.view).edit.setText("");
            }


            // Unit first, then ounces: each call re-renders, and the final renderValue adds
            // ozIndex_/16 back to the pounds.
            setCoeffIndex(coeffIndex_);
            setOzIndex(ozIndex_);

        }
    }


}
