/*
 * Holds one shared factory reference, together with the two delegate objects and the application
 * context that target code reaches through it.
 */
package org.zalvatec.absmodel.target;

import android.content.Context;

public abstract class AbsTargetFactory {

	/**
	 * Nothing in this class assigns it, so getAbsInstance returns null until other code stores an
	 * instance.
	 */
	protected static AbsTargetFactory targetFactoryInstance;
	protected AbsDelegateActions delegateActions;
	/**
	 * Both delegates stay null until their setters run.
	 */
	protected AbsDelegateStartApplicationModules delegateStartApplicationModules;
	protected Context applicationContext;
	private boolean isSab = false;

	public AbsTargetFactory(Context context) {
		// It keeps the application context rather than the passed one, so the factory never holds
		// on to an Activity.
		applicationContext = context.getApplicationContext();
	}

	public static synchronized AbsTargetFactory getAbsInstance() {
		return targetFactoryInstance;
	}

	public AbsDelegateActions getDelegateActions() {
		return delegateActions;
	}

	public void setDelegateActions(AbsDelegateActions delegateActions) {
		this.delegateActions = delegateActions;
	}

	public AbsDelegateStartApplicationModules getDelegateStartApplicationModules() {
		return delegateStartApplicationModules;
	}

	public void setDelegateStartApplicationModules(
			AbsDelegateStartApplicationModules delegateStartApplicationModules) {
		this.delegateStartApplicationModules = delegateStartApplicationModules;
	}

	public void setIsSab(boolean isSab){
		this.isSab = isSab;
	}
	
	public boolean isItSab(){
		return isSab;
	}

}
