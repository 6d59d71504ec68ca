/*
 * Deprecated, empty subclass of FMSActivity that adds no behaviour.
 */
package org.zalvatec.absmodel.ui.activity;

import com.zalnolin.fmslib.ui.FMSActivity;

@Deprecated
public class BaseAppletActivity extends FMSActivity {
}
