/*
 * Holds this package's cloud-to-device message permission name as a constant.
 */
package jp.co.syterio.lk0013td.sengokudefense;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "jp.co.syterio.lk0013td.sengokudefense.permission.C2D_MESSAGE";
	}
}
