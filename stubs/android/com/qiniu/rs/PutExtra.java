// Stand-in for the Qiniu Android SDK's PutExtra (no extra upload options are used).
package com.qiniu.rs;

public class PutExtra {
}
