/*
 * Counts how often each lead and trail byte from 0xA1 to 0xFE occurs, turns the counts into
 * frequencies and measures their distance from reference distributions the caller supplies. feed
 * moves through states 0, 2 and 1 one byte at a time. computeFrequencies must run after feeding
 * and before weightedDistance reads the frequency arrays.
 */
package com.dallator.util.charset.probe;

public class CharDistributionAnalyser
{
	int totalChars=0;// total # chars gathered during test
	int enoughDataThreshold=200;// amount of chars necessary for decision

	// 0: expecting a first byte, 2: expecting a second byte, 1: invalid input
	int state=0;

	/**
	 * The index is the byte value minus 0xA1, so 0xA1 maps to 0 and 0xFE maps to 93.
	 */
	public int[] firstByteCounts=new int[94];
	public int[] secondByteCounts=new int[94];

	public float[] firstByteFreq=new float[94];
	public float[] secondByteFreq=new float[94];

	public CharDistributionAnalyser()
	{
		reset();
	}

	public void reset()
	{
		// reset analyser, clear any state
		totalChars=0; // total # chars gathered during test
		state=0;
		for (int i=0;i<94;i++)
		{
			firstByteCounts[i]=secondByteCounts[i]=0;
		}
	}

	boolean hasEnoughData()
	{
		if (totalChars>enoughDataThreshold)
			return true;
		return false;
	}
	boolean hasMinimalData()
	{
		if (totalChars>1)
			return true;
		else
			return false;
	}
	/**
	 * In state 0, bytes below 0x80 are skipped; in state 2 they are invalid. A byte of 0xFF, or
	 * 0x80 to 0xA0, in either state sets state 1, after which this and every later call return
	 * false until reset. Example: 0xB0 0xA1 adds 1 to firstByteCounts[15] and secondByteCounts[0]
	 * and raises totalChars by 2.
	 */
	boolean feed(byte[] aStr,int aNumChars)
	{
		// feed the first aNumChars bytes of the buffer
		if (state==1)
			return false;

		for (int i=0,j=0;(i<aNumChars)&&(1!=state);i++,j++)
		{
			switch (state)
			{
			case 0 :
				// we only care about 2-bytes char here
				if ((aStr[j] & 0x80)!=0)
				{
					if (0xff!=(0xFF&(aStr[j])))
					{
						if (0xa1<=(0xFF&(aStr[j])))
						{
							totalChars++;
							(firstByteCounts[(0xFF&(aStr[j])) -0xA1])++;

							state=2;
						}
						else
							state=1;
					}
					else
						state=1;

				}
				break;
			case 2 :
				if ((aStr[j] & 0x80)!=0)
				{
					if (0xff!=(0xFF&(aStr[j])))
					{
						if (0xa1<=(0xFF&(aStr[j])))
						{
							totalChars++;
							(secondByteCounts[(0xFF&(aStr[j])) -0xA1])++;
							state=0;
						}
						else
							state=1;
					}
					else
						state=1;
				}
				else
					state=1;
				break;

			default :
				state=1;
			}
		}
		if (1!=state)
			return true;
		return false;
	}
	/**
	 * totalChars counts every accepted byte, so each frequency array sums to about one half. With
	 * totalChars at 0, every entry is 0/0, which is NaN.
	 */
	void computeFrequencies()
	{
		for(int i=0;i<94;i++)
		{
			firstByteFreq[i]=(float)firstByteCounts[i]/(float)totalChars;
			secondByteFreq[i]=(float)secondByteCounts[i]/(float)totalChars;
		}
	}
	float weightedDistance(float[] firstDistribution,float firstDistributionWeight,float[] secondDistribution,float secondDistributionWeight) {
		return firstDistributionWeight*distance(firstDistribution,firstByteFreq)+secondDistributionWeight*distance(secondDistribution,secondByteFreq);
	}
	/**
	 * Euclidean distance over the 94 entries, divided by 94.
	 */
	float distance(float[] compareDistributionA,float[] compareDistributionB)
	{
		float sum=0.0f;
		for (int i=0;i<94;i++)
		{
			float d=(compareDistributionA[i]-compareDistributionB[i]);
			sum+=(d*d);
		}
		return (float)Math.sqrt((double)sum)/94;
	}
}
