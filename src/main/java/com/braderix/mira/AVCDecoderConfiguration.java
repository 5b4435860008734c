/*
 * Parses an AVC decoder configuration record from a buffer into header bytes plus lists of SPS and
 * PPS parameter sets, and exposes each piece through getters and setters. unpack reads the fields
 * strictly in order and advances the buffer as it goes. The setters only replace fields and
 * re-encode nothing.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 类名：AVCDecoderConfiguration
 * 摘要：AVC解码配置
 * 实现细节：从读取的数据中解析配置
 */
class AVCDecoderConfiguration {

	/**
	 * One array per parameter set, in stream order, filled by unpack or by setSPS and setPPS.
	 */
	private byte _sps[][];
	private byte _pps[][];

	private byte _profileIndicator;
	private byte _configurationVersion;
	private byte _profileCompatibility;
	private byte _levelIndicator;
	/**
	 * Holds the decoded byte count (1 to 4), not the raw field.
	 */
	private byte _lengthSize;
	
	/**
	 * 类成员对象：GetConfigurationVersion()
	 * 摘要：获取配置版本的信息
	 */
	public byte getConfigurationVersion() {
		return _configurationVersion;
	}
	/**
	 * 类成员对象：SetConfigurationVersion(byte value)
	 * 参数：value - 配置版本
	 * 摘要：设置配置版本信息
	 */
	public void setConfigurationVersion(byte value) {
		_configurationVersion = value;
	}
	/**
	 * 类成员对象：GetProfileIndicator()
	 * 摘要：获取profile标识
	 */
	public byte getProfileIndicator() {
		return _profileIndicator;
	}
	/**
	 * 类成员对象：SetProfileIndicator(byte value)
	 * 参数：value - 新的profile标识
	 * 摘要：设置profile标识
	 */
	public void setProfileIndicator(byte value) {
		_profileIndicator = value;
	}
	
	public byte getProfileCompatibility() {
		return _profileCompatibility;
	}
	/**
	 * 类成员对象：SetProfileCompatibility(byte value)
	 * 参数：value - profile兼容性
	 * 摘要：设置兼容性
	 */
	public void setProfileCompatibility(byte value) {
		_profileCompatibility = value;
	}
	/**
	 * 类成员对象：GetLevelIndicator()
	 * 摘要：获取level标识
	 */
	public byte getLevelIndicator() {
		return _levelIndicator;
	}
	/**
	 * 类成员对象：SetLevelIndicator(byte value)
	 * 参数：value - 新的level标识
	 * 摘要：设置level标识
	 */
	public void setLevelIndicator(byte value) {
		_levelIndicator = value;
	}
	
	public byte getLengthSize() {
		return _lengthSize;
	}
	/**
	 * 类成员对象：SetLengthSize(byte value)
	 * 参数：value - 长度字段的字节数
	 * 摘要：设置长度字段的字节数
	 */
	public void setLengthSize(byte value) {
		_lengthSize = value;
	}
	
	public byte[][] getSPS() {
		return _sps;
	}
	/**
	 * 类成员对象：SetSPS(byte[][] sps)
	 * 参数：sps - SPS数据
	 * 摘要：设置SPS
	 */
	public void setSPS(byte[][] sps) {
		_sps = sps;
	}
	
	public byte[][] getPPS() {
		return _pps;
	}
	/**
	 * 类成员对象：SetPPS(byte[][] pps)
	 * 参数：pps - PPS数据
	 * 摘要：设置PPS
	 */
	public void setPPS(byte[][] pps) {
		_pps = pps;
	}
	/**
	 * 类成员对象：Unpack(IoBuffer buffer)
	 * 参数：buffer - 输入数据
	 * 摘要：从缓冲区解析解码配置
	 */
	public void unpack(IoBuffer buffer) throws Exception {
		_configurationVersion = buffer.get();
		_profileIndicator = buffer.get();
		_profileCompatibility = buffer.get();
		_levelIndicator = buffer.get();
		// Only the low two bits hold the length size minus one. For example, byte 0xFF gives 3 + 1
		// = 4 bytes.
		_lengthSize = (byte)((buffer.get() & 3) + 1);

		// The top three bits are masked off. For example, byte 0xE1 gives one SPS entry, and the
		// count can be at most 31.
		int numSps = buffer.get() & 0x1f;
		_sps = new byte[numSps][];

		for (int sps = 0; sps < numSps; sps++) {
			// Each set is a 16-bit length followed by that many bytes. If the buffer runs out
			// during either read, the get calls throw.
			short spsLength = buffer.getShort();

			_sps[sps] = new byte[spsLength];
			buffer.get(_sps[sps]);
		}

		// Unlike the SPS count, all eight bits are used, so there can be up to 255 PPS entries.
		int numPPs = (buffer.get() & 0xff);
		_pps = new byte[numPPs][];

		for (int pps = 0; pps < numPPs; pps++) {
			short ppsLength = buffer.getShort();

			_pps[pps] = new byte[ppsLength];
			buffer.get(_pps[pps]);
		}
	}
}
