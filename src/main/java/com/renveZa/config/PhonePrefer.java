/*
 * Describes how one phone model's audio path is handled: whether the analysed and output waves are
 * inverted, the head and tail one counts for output and input, the sample-count limits that
 * separate a one from a zero, the amplitude thresholds, the record position and the buffer size.
 * Instances are built through a chain of constructors, where each longer one calls the previous
 * one and then sets its extra fields, so any field a shorter constructor omits keeps its field
 * initializer. Static defaults feed those initializers, and getCommandToMCU turns non-default
 * input settings into a hex command string.
 */
package com.renveZa.config;

import com.renveZa.audioDevice.Utils;

import java.io.Serializable;

public class PhonePrefer implements Serializable{

	public final static String DEFAULT="DEFAULT";
	/**
	 * SINE_WAVE_TYPE and RECT_WAVE_TYPE number the wave types 0 and 1, and defaultInputWaveType is
	 * 0, the sine value.
	 */
	public final static int SINE_WAVE_TYPE=0;
	public final static int RECT_WAVE_TYPE=1;
	public final static int defaultInputWaveType=0;
	public final static int defaultInputTailOneNumber=50;
	public final static int defaultInputHeadOneNumber=50;
	public final static int defaultOutputHeadOneNumber=50;
	public final static int defaultOutputTailOneNumber=50;
	public final static boolean defaultIsConverseAnalasisWave=false;
	public final static boolean defaultIsConverseOutputWave=true;
	public final static int defaultRecordBufferVolume=2;
	
	
	
	/**
	 * A second numbering, 2 for sine and 1 for rectangular, equal to the ids that
	 * Config.analysisMethodMap gives its sine and square wave entries.
	 */
	public final static int SINE_WAVE=2;
	public final static int RECTANGULAR_WAVE=1;
	
	public final static int TOP_HALF_WAVE_ONLY=1;
	public final static int BOTTOM_HALF_WAVE_ONLY=2;
	
	public static final int 		defaultSupportWave=0;
	
	/**
	 * Default amplitude thresholds, symmetric at +1500 and -1500, copied into each new instance's
	 * minThresholdValueOfTopWave and maxThresholdValueOfBottomWave.
	 */
	public static final short	defaultMinThresholdValueOfTopWave=1500;
	public static final short   defaultMaxThresholdValueOfBottomWave=(short) (-1500);
	
	/**
	 * Base value the two sample-count defaults are derived from. With 8,
	 * defaultminSampleNumOfWavOne is 8*9/2 = 36 and defaultminSampleNumOfWavZero is 8*2 = 16.
	 * Integer division truncates, so 7 gives 31 rather than 31.5.
	 */
	public static int	 minHalfWaveSamplePointNumForZero=8;
    public static int	defaultminSampleNumOfWavOne=minHalfWaveSamplePointNumForZero*9/2;
       
	
	/**
	 * Not final, because setMinHalfWaveSamplePointNumForZero recomputes it along with the default
	 * for a one.
	 */
	public static  int		defaultminSampleNumOfWavZero=minHalfWaveSamplePointNumForZero*2;
	
	

	
	public enum RecordPositon{UP,MIDDLE,DOWN};
	/**
	 * No constructor sets this, so every instance starts with 15 unless a caller assigns it.
	 */
	public  int 					outputNumberOfZero			= 15;
	
	/**
	 * True only when the wave type, input head count and input tail count all equal their defaults
	 * (0, 50, 50). An instance that never set inputWaveType matches, because that field defaults
	 * to 0.
	 */
	private boolean isUseDefaultInputParams() {
		return (inputWaveType == defaultInputWaveType) &&
			   (inputHeadOneNumber == defaultInputHeadOneNumber ) &&
			   ( inputTailOneNumber == defaultInputTailOneNumber);
	}
	// "SET" header followed by the input wave parameters, as hex bytes
	public String getCommandToMCU() {
		// Stays null when the input settings are all default, so callers get null instead of a
		// command. Otherwise the char literals widen to their int codes before conversion, and six
		// tokens are joined with single spaces. For example, inputWaveType 1 with head and tail 50
		// differs from the defaults and yields a six-token command.
		String command=null;
		if(!isUseDefaultInputParams()){
			command=Utils.int2HexString('S')+
					" "+Utils.int2HexString('E')+
					" "+Utils.int2HexString('T')+
					" "+Utils.int2HexString(inputWaveType)+
					" "+Utils.int2HexString(inputHeadOneNumber)+
					" "+Utils.int2HexString(inputTailOneNumber)
			;
		}
		return command;
	}
	/**
	 * Fallback profile named DEFAULT with an undefined brand, no notice, the analysed wave not
	 * inverted, the output wave inverted, output head and tail counts of 50 and algorithm id 1.
	 * Each call returns a new object, so changing one leaves later calls unaffected.
	 */
	public static PhonePrefer getInstanceOfdefaultParams(){
		return  new PhonePrefer(DEFAULT, PhoneBrand.undefined,null,false,true,defaultInputHeadOneNumber,defaultInputTailOneNumber,1);
	}

	public String	phoneName					= null;
	
	public boolean 					isNeedConverseAnalasisWave	= false;
	public boolean					isNeedConverseOutputWave	= false;
	/**
	 * Output head and tail one counts, set from the headOutputNumber and tailOutputNumber
	 * constructor arguments; the input counts are kept separately below.
	 */
	public  int 				headOneNumber				= 50;
	public  int 				tailOneNumber				= 50;
	
	public int 						analysisAlgorithmId;
	
	public int 				inputHeadOneNumber				= defaultInputHeadOneNumber;
	public int 						inputTailOneNumber				= defaultInputTailOneNumber;
	/**
	 * Has no initializer, so it is 0 (the sine type) unless one of the longer constructors sets
	 * it.
	 */
	public int		inputWaveType ;
	public static enum PhoneBrand{
		undefined,Meizu,PHILIP,Hisense,TianYu,Gionee,Asus,Motorola,HTC,SONY,Mi,BuBuGao,Samsung,Lenovo,HuaWei,LG,coolpad,ZTE,Baidu;
	}
	/**
	 * Maps a brand to its display label, with a case for each of the 19 constants. A null argument
	 * throws NullPointerException from the switch.
	 */
	public static String getBrandNameString(PhoneBrand pb){
		switch(pb){
		case Asus:
			return "华硕系列";
		case BuBuGao:
			return "步步高系列";
		case Gionee:
			return "金立系列";
		case HTC:
			return "HTC系列";
		case Hisense:
			return "海信系列";
		case LG:
			return "LG系列";
		case Lenovo:
			return "联想系列";
		case Mi:
			return "小米系列";
		case Meizu:
			return "魅族系列";	
		case Motorola:
			return "摩托罗拉系列";
		case PHILIP:
			return "菲利普系列";
		case SONY:
			return "索尼系列";
		case Samsung:
			return "三星系列";
		case TianYu:	
			return "天语系列";
		case ZTE:	
			return "中兴系列";
		case coolpad:
			return "酷派系列";
		case HuaWei:
			return "华为系列";
		case Baidu:
			return "百度系列";
		case undefined:
			return "其它品牌";
		}
		// Reached only if a constant is added to PhoneBrand without a matching case.
		return null;
	}
	public PhoneBrand phoneBrand;
	
	public int							minSampleNumOfWavOne=defaultminSampleNumOfWavOne;
	public int                          maxSampleNumOfWavOne=0;
	public    int						minSampleNumOfWavZero=defaultminSampleNumOfWavZero;
	public    int						maxSampleNumOfWavZero=0;
	public   short						minThresholdValueOfTopWave=defaultMinThresholdValueOfTopWave;
	public   short                      maxThresholdValueOfBottomWave=defaultMaxThresholdValueOfBottomWave;
	public int 				valueIfOnlyHalfWave=0;
	/**
	 * defaultRecordPosition is declared further down, but as a static field it is initialized
	 * before any instance exists, so this field starts as UP.
	 */
	public RecordPositon  recordPosition =defaultRecordPosition;
	public boolean 				isNotNeedCalcInflectionPoint;
	public boolean doWaitUtilRecordBegan=false;
	public static final RecordPositon defaultRecordPosition = RecordPositon.UP;
	public String notice=null;
	 public PhonePrefer(){
		
	 }
	/**
	 * Base constructor that the longer ones call. It sets only identity and output-side fields,
	 * leaving the input, threshold and sample-count fields at their initializer values.
	 */
	public PhonePrefer(String phoneModel,PhoneBrand pb,String notice,boolean isNeedConverseAnalasisWave,boolean isNeedConverseOutputWave,int headOutputNumber,int tailOutputNumber,int analysisAlgorithmId) {
		this.phoneBrand=pb;
		this.notice=notice;
		this.phoneName			    = phoneModel;
		this.isNeedConverseAnalasisWave = isNeedConverseAnalasisWave;
		this.isNeedConverseOutputWave   = isNeedConverseOutputWave;
		this.headOneNumber				= headOutputNumber;
		this.tailOneNumber				= tailOutputNumber;
		this.analysisAlgorithmId		= analysisAlgorithmId;
	}
	
	/**
	 * Adds the input wave settings, sample-count minimums, thresholds, volume, half-wave value,
	 * record position and inflection flag. valueIfMinVoiceVolume is stored in the private
	 * minVoiceVolume field.
	 */
	public PhonePrefer(String phoneModel,PhoneBrand pb,String notice,boolean isNeedConverseAnalasisWave, boolean isNeedConverseOutputWave,
			int headOutputNumber, int tailOutputNumber,int analysisAlgorithmId, 
			int waveType, int headInputNumber, int tailInputNumber,
			int minSampleNumOfWavOne,int minSampleNumOfWavZero,
			short minThresholdValueOfTopWave,short maxThresholdValueOfBottomWave,
			int valueIfMinVoiceVolume,
			int valueIfOnlyHalfWave,
			RecordPositon recordPositon,
			boolean isNotNeedCalcInflectionPoint) {
		this(phoneModel,pb,notice,isNeedConverseAnalasisWave,isNeedConverseOutputWave,headOutputNumber,tailOutputNumber,analysisAlgorithmId);
		
		    this.inputWaveType=waveType;
		    this.inputHeadOneNumber=headInputNumber;
		    this.inputTailOneNumber=tailInputNumber;
		    this.minSampleNumOfWavOne=minSampleNumOfWavOne;
		    this.minSampleNumOfWavZero=minSampleNumOfWavZero;
			this.minThresholdValueOfTopWave=minThresholdValueOfTopWave;
			this.maxThresholdValueOfBottomWave=maxThresholdValueOfBottomWave;
			this.minVoiceVolume=valueIfMinVoiceVolume;
			this.valueIfOnlyHalfWave=valueIfOnlyHalfWave;
			this.recordPosition =recordPositon;
			this.isNotNeedCalcInflectionPoint=isNotNeedCalcInflectionPoint;
    }
	/**
	 * Adds the wait flag. multiWaveNum is stored as recordBufferVolume, replacing its initializer
	 * of 2.
	 */
	public PhonePrefer(String phoneModel,PhoneBrand pb,String notice,boolean isNeedConverseAnalasisWave, boolean isNeedConverseOutputWave,
			int headOutputNumber, int tailOutputNumber,int analysisAlgorithmId, 
			int waveType, int headInputNumber, int tailInputNumber,
			int minSampleNumOfWavOne,int minSampleNumOfWavZero,
			short minThresholdValueOfTopWave,short maxThresholdValueOfBottomWave,
			int valueIfMinVoiceVolume,
			int valueIfOnlyHalfWave,
			RecordPositon recordPositon,
			boolean isNotNeedCalcInflectionPoint,
			boolean doWaitUtilRecordBegan,
			int multiWaveNum
			) {
		this(phoneModel,pb,notice,isNeedConverseAnalasisWave,isNeedConverseOutputWave,headOutputNumber,tailOutputNumber,analysisAlgorithmId,
				waveType,headInputNumber,tailInputNumber,minSampleNumOfWavOne,minSampleNumOfWavZero,minThresholdValueOfTopWave,
				maxThresholdValueOfBottomWave,valueIfMinVoiceVolume,valueIfOnlyHalfWave,recordPositon,isNotNeedCalcInflectionPoint);
		this.doWaitUtilRecordBegan=doWaitUtilRecordBegan;
		this.recordBufferVolume=multiWaveNum;
    
	}

	/**
	 * Adds the upper sample-count limits, which otherwise stay 0.
	 */
	public PhonePrefer(String phoneModel,PhoneBrand pb,String notice,boolean isNeedConverseAnalasisWave, boolean isNeedConverseOutputWave,
			int headOutputNumber, int tailOutputNumber,int analysisAlgorithmId, 
			int waveType, int headInputNumber, int tailInputNumber,
			int minSampleNumOfWavOne,int minSampleNumOfWavZero,
			short minThresholdValueOfTopWave,short maxThresholdValueOfBottomWave,
			int valueIfMinVoiceVolume,
			int valueIfOnlyHalfWave,
			RecordPositon recordPositon,
			boolean isNotNeedCalcInflectionPoint,
			boolean doWaitUtilRecordBegan,
			int multiWaveNum,int maxSampleNumOfWavOne,int maxSampleNumOfWavZero
			) {
		this(phoneModel,pb,notice,isNeedConverseAnalasisWave,isNeedConverseOutputWave,headOutputNumber,tailOutputNumber,analysisAlgorithmId,
				waveType,headInputNumber,tailInputNumber,minSampleNumOfWavOne,minSampleNumOfWavZero,minThresholdValueOfTopWave,
				maxThresholdValueOfBottomWave,valueIfMinVoiceVolume,valueIfOnlyHalfWave,recordPositon,isNotNeedCalcInflectionPoint,doWaitUtilRecordBegan,multiWaveNum);
          this.maxSampleNumOfWavOne=maxSampleNumOfWavOne;
          this.maxSampleNumOfWavZero=maxSampleNumOfWavZero;
    
	}
	/**
	 * Longest form; it adds advanceRecord, which otherwise stays false.
	 */
	public PhonePrefer(String phoneModel,PhoneBrand pb,String notice,boolean isNeedConverseAnalasisWave, boolean isNeedConverseOutputWave,
	int headOutputNumber, int tailOutputNumber,int analysisAlgorithmId, 
	int waveType, int headInputNumber, int tailInputNumber,
	int minSampleNumOfWavOne,int minSampleNumOfWavZero,
	short minThresholdValueOfTopWave,short maxThresholdValueOfBottomWave,
	int valueIfMinVoiceVolume,
	int valueIfOnlyHalfWave,
	RecordPositon recordPositon,
	boolean isNotNeedCalcInflectionPoint,
	boolean doWaitUtilRecordBegan,
	int multiWaveNum,int maxSampleNumOfWavOne,int maxSampleNumOfWavZero,boolean advanceRecord
	) {
this(phoneModel,pb,notice,isNeedConverseAnalasisWave,isNeedConverseOutputWave,headOutputNumber,tailOutputNumber,analysisAlgorithmId,
		waveType,headInputNumber,tailInputNumber,minSampleNumOfWavOne,minSampleNumOfWavZero,minThresholdValueOfTopWave,
		maxThresholdValueOfBottomWave,valueIfMinVoiceVolume,valueIfOnlyHalfWave,recordPositon,isNotNeedCalcInflectionPoint,doWaitUtilRecordBegan,multiWaveNum,maxSampleNumOfWavOne,maxSampleNumOfWavZero);
  this.advanceRecord=advanceRecord;

}
	
	
/**
 * Changes the shared base value and recomputes both derived defaults; for example, 10 gives 45 for
 * a one and 20 for a zero. Only objects built afterwards pick these up, because instances copy the
 * defaults in their field initializers. Being static, these values are not part of serialized
 * state.
 */
public static void setMinHalfWaveSamplePointNumForZero(int minHalfWaveSamplePointNumForZero) {
	PhonePrefer.minHalfWaveSamplePointNumForZero = minHalfWaveSamplePointNumForZero;
	defaultminSampleNumOfWavOne=minHalfWaveSamplePointNumForZero*9/2;
	defaultminSampleNumOfWavZero=minHalfWaveSamplePointNumForZero*2;
}
/**
 * Starts at 2, the same as defaultRecordBufferVolume; only the constructors taking multiWaveNum
 * change it.
 */
public  int              recordBufferVolume=2;
public int getMinVoiceVolume() {
	return 0;
}

public void setMinVoiceVolume(int minVoiceVolume) {
	this.minVoiceVolume = minVoiceVolume;
}
public  boolean advanceRecord=false;
private int minVoiceVolume=0;
	/**
	 * Lists instance fields only and leaves out the static defaults.
	 */
	@Override
	public String toString() {
		return "PhonePrefer [outputNumberOfZero=" + outputNumberOfZero
				+ ", phoneName=" + phoneName + ", isNeedConverseAnalasisWave="
				+ isNeedConverseAnalasisWave + ", isNeedConverseOutputWave="
				+ isNeedConverseOutputWave + ", headOneNumber=" + headOneNumber
				+ ", tailOneNumber=" + tailOneNumber + ", analysisAlgorithmId="
				+ analysisAlgorithmId + ", inputHeadOneNumber="
				+ inputHeadOneNumber + ", inputTailOneNumber="
				+ inputTailOneNumber + ", inputWaveType=" + inputWaveType
				+ ", minSampleNumOfWavOne=" + minSampleNumOfWavOne
				+ ", maxSampleNumOfWavOne=" + maxSampleNumOfWavOne
				+ ", minSampleNumOfWavZero=" + minSampleNumOfWavZero
				+ ", maxSampleNumOfWavZero=" + maxSampleNumOfWavZero
				+ ", minThresholdValueOfTopWave=" + minThresholdValueOfTopWave
				+ ", maxThresholdValueOfBottomWave="
				+ maxThresholdValueOfBottomWave + ", minVoiceVolume="
				+ minVoiceVolume + ", valueIfOnlyHalfWave="
				+ valueIfOnlyHalfWave + ", recordPosition=" + recordPosition
				+ ", isNotNeedCalcInflectionPoint="
				+ isNotNeedCalcInflectionPoint + ", doWaitUtilRecordBegan="
				+ doWaitUtilRecordBegan + ", notice=" + notice
				+ ", phoneBrand=" + phoneBrand + ", recordBufferVolume="
				+ recordBufferVolume + ", advanceRecord=" + advanceRecord + "]";
	}
	
}
