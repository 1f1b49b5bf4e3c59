/*
 * Serializable outcome of a channel's process call: a status code and note, a row count, a list of
 * log or error lines, and output nodes. Each setErrorRecord overload formats its input into one
 * text line appended to the log list, which is created on first use; the output list is likewise
 * created on the first addOutData.
 */
package com.brivoto.dt.core.channel;

import com.brivoto.dt.core.bean.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HandleResult implements Serializable {

	private static final long serialVersionUID = 1L;
	private Integer count;
	private List<String> msgLogList;
	private int code;
	private String note;
	private List<Node> outData;

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public List<String> getMsgLogList() {
		return msgLogList;
	}

	/**
	 * Numbers entries from 1, each after a separator line: two entries give "1:===...", the first
	 * text, "2:===...", the second text; an empty or null list yields an empty string.
	 */
	public String getMsgLogListString() {
		StringBuffer sb = new StringBuffer();
		if (msgLogList != null && msgLogList.size() > 0) {
			int i = 1;
			for (String txt : msgLogList) {
				sb.append(i++).append(":=========================================").append("\n");
				sb.append(txt).append("\n");
			}
		}
		return sb.toString();
	}

	public void setMsgLogList(List<String> msgLogList) {
		this.msgLogList = msgLogList;
	}

	public void setErrorRecord(String msgLog) {
		if (msgLogList == null) {
			msgLogList = new ArrayList<String>();
		}

		msgLogList.add(msgLog);
	}

	public void setErrorRecord(Node errorNode) {
		String errorMsg = "xpath:" + errorNode.getXpath() + " value:" + errorNode.getValue() + " note:" + errorNode.getErrorMsg();
		setErrorRecord(errorMsg);
	}

	public void setErrorRecord(int code, String msg) {
		String errorMsg = "code:" + code + " note:" + msg;
		setErrorRecord(errorMsg);
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Returns only the first output node, or null when there is none.
	 */
	public Node getOutData() {
		if (outData!=null&&outData.size()>0){
			return outData.get(0);
		}
		return null;
	}
	public List<Node> getOutDataList() {
		return outData;
	}

	public void addOutData(Node outData) {
		if (this.outData == null) {
			this.outData = new ArrayList<>();
		}

		this.outData.add(outData);
	}

	public void setOutData(List<Node> outData) {
		this.outData = outData;
	}

	/**
	 * Always returns false.
	 */
	public boolean next() {
		return false;
	}

	@Override
	public String toString() {
		return "HandleResult{" +
				"code=" + code +
				", note='" + note + '\'' +
				", count=" + count +
				", msgLogList=" + msgLogList +
				", outData=" + outData +
				'}';
	}
}
