// Stand-in for the StartApp ad SDK (not served by any registry): an ad that never loads.
package com.startapp.android.publish;

public class Ad {
}
