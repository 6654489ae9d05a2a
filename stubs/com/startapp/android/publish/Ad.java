// Stand-in for the StartApp ad SDK (not served by any registry): a loaded ad.
package com.startapp.android.publish;

public class Ad {
}
