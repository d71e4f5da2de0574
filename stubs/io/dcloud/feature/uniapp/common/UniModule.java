// Stand-in for the uni-app runtime's module base class: the host creates each module and sets
// its instance.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * No lifecycle hooks such as onActivityResult, which uni-app's class gives.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
