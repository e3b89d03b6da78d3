package com.fenrero.android.streamdata.internal;

import com.fenrero.android.streamdata.ContinuousQueryController;

/**
 * Keeps track of the continuous query controllers that are running.
 */
public interface ControllerRegistry {

	/**
	 * Attach a controller to the registry.
	 * 
	 * @param aController
	 *            The {@link ContinuousQueryController} to attach to this
	 *            registry. Cannot be <code>null</code>.
	 */
	public void attach(ContinuousQueryController aController);

	/**
	 * Detaches a controller from the registry.
	 * 
	 * @param aController
	 *            The {@link ContinuousQueryController} to detach from this
	 *            registry. Must already be attached and STOPPED before detach
	 *            is performed.
	 */
	public void detach(ContinuousQueryController aController);
}
