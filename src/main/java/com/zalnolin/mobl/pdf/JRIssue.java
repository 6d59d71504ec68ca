/*
 * Builds a reader issue from a parsed plist dictionary by copying its keys into the inherited
 * fields and deriving its download URL from the shared JRManager's constants, so
 * JRManager.createJRManager must run before an issue with a uniqueid is built.
 */
package com.zalnolin.mobl.pdf;

import com.zalnolin.fmslib.xml.plist.domain.Date;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.PList;
import com.zalnolin.fmslib.xml.plist.domain.Real;

public class JRIssue extends com.zalnolin.jreader.controls.JRIssue {

	public JRIssue(PList plist, String issuePath) {
		this.issuePath = issuePath;
		Dict dict = (Dict) plist.getRootElement();
		// Without a root dictionary or a uniqueid, only issuePath is set and every other field
		// keeps its inherited default.
		if (dict == null || dict.getConfiguration("uniqueid") == null) {
			return;
		}
		this.uniqueid = dict.getConfiguration("uniqueid").getValue();
		this.title = dict.getConfiguration("title").getValue();
		this.description = dict.getConfigurationWithDefault("description", new com.zalnolin.fmslib.xml.plist.domain.String()).getValue();
		this.blurb = dict.getConfiguration("blurb").getValue();
		this.date = ((Date) dict.getConfigurationObject("date")).getValue();

		com.zalnolin.fmslib.xml.plist.domain.Integer sortOrder = dict.getConfigurationInteger("sortOrder");
		com.zalnolin.fmslib.xml.plist.domain.Integer issueNumberInt = dict.getConfigurationInteger("issue");
		com.zalnolin.fmslib.xml.plist.domain.Integer volumeNumber = dict.getConfigurationInteger("volume");
		Real downloadSize = (Real) dict.getConfigurationObject("downloadSize");
		com.zalnolin.fmslib.xml.plist.domain.String dateformat = dict.getConfiguration("dateFormat");

		// Optional keys are copied only when present; absent ones keep the inherited defaults.
		if (issueNumberInt != null) {
			this.issueNumber = issueNumberInt.getValue();
		}
		if (volumeNumber != null) {
			this.volumeNumber = volumeNumber.getValue();
		}
		if (sortOrder != null) {
			this.sortOrder = sortOrder.getValue();
		}
		if (downloadSize != null) {
			this.downloadSize = downloadSize.getValue();
		}
		if (dateformat != null) {
			this.dateFormat = dateformat.getValue();
		}
		// Replaces "<uid>" in the base URL with this issue's id, e.g. a template ending
		// "<uid>/document.pdf" with uniqueid "a1" ends "a1/document.pdf".
		this.issueUrl = JRManager.getInstance().getConstants().BASE_URL_TO_DOWNLOAD.replace("<uid>", getUniqueid());

	}

}
