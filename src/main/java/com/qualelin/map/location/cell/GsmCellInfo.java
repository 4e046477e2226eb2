package com.qualelin.map.location.cell;

/**
 * A GSM cell: the serving cell or a neighbour. Signal in dBm.
 */
public class GsmCellInfo {

	/**
	 * Text keeps leading zeros such as "01", which CellEntry's short type drops.
	 */
	private String mcc;
	private String mnc;
	private int lac;
	private int cid;
	private int signal;

	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public int getLac() {
		return lac;
	}

	public void setLac(int lac) {
		this.lac = lac;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public int getSignal() {
		return signal;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}
}
