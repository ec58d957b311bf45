/*
 * Reports the progress of a task made of weighted main steps, each with an optional sub-step
 * model, as one read-only BoundedRangeModel. start records the weights and their running sums.
 * Each setMainStep places baseModel over the current step's share of the total weight and hands
 * the sub-step model to the combined model, which merges the two. Changes in the combined model
 * reach SubProgressChangeListener, which keeps the highest value seen and passes the event on to
 * this manager's listeners. Steps only move forward, and stepping past the last step, like calling
 * end, fills the whole range.
 */
package com.dallator.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A combined progress manager. This manager aggregates a set of main steps, represented by a main step count and
 * associated weights and a sub-step bounded range model.
 */
public class CombinedProgressManager
	implements BoundedRangeModel {

	/**
	 * Drives the combined model: its value is the weight of the finished steps and its extent is
	 * the weight of the current step.
	 */
	private BoundedRangeModel baseModel = new DefaultBoundedRangeModel();
	CombinedBoundedRangeModel combined = new CombinedBoundedRangeModel(this.baseModel);

	private int mainStepCount = 0;
	private int totalWeight = 0;
	private int[] mainStepWeights = null;
	private int[] cumulativeWeights = null;
	private int currentMainStep = 0;
	/**
	 * Largest value the combined model has reached; getValue returns this, so the reported
	 * progress never decreases.
	 */
	int highestValue;

	private boolean started = false;

	private List listeners = null;

	public CombinedProgressManager() {
		this.combined.addChangeListener(new SubProgressChangeListener());
	}

	/**
	 * Builds running sums, so weights {2,3,5} give {2,5,10}. An empty array gives null.
	 */
	private final static int[] cumulative(int[] a){
		int length=a.length;
		if(0>=length)
			return null;
		int[] result = new int[length];
		int sum=0;
		for(int i=0;i<length;i++){
			sum+=a[i];
			result[i]=sum;
		}
		return result;
	}

	public void start(int[] mainStepWeights) throws CloneNotSupportedException {
		if (this.started)
			end();
		// Setting the step to -1 lets setMainStep(0) below pass the forward-only check. Resetting
		// highestValue lets the new run's values be recorded.
		this.currentMainStep = -1;
		this.highestValue = -1;

		this.mainStepCount = mainStepWeights.length;
		// Copying the array means later changes to the caller's array do not shift the steps.
		this.mainStepWeights = mainStepWeights.clone();
		this.cumulativeWeights = cumulative(mainStepWeights);
		// The last running sum is the total weight. An empty weight array leaves cumulativeWeights
		// null, so this line fails.
		this.totalWeight = this.cumulativeWeights[this.mainStepCount-1];
		this.combined.setBounds(0, this.totalWeight, true);
		this.started = true;
		setMainStep(0);
	}

	public void end() {
		resetBase();
		this.started = false;
	}

	public int[] getMainStepWeights() throws CloneNotSupportedException {
		return this.mainStepWeights.clone();
	}

	public BoundedRangeModel getSubStepBoundedRangeModel(){
		return this.combined.getExtentModel();
	}

	public void setSubStepBoundedRangeModel(BoundedRangeModel subStepModel){
		this.combined.setExtentModel(subStepModel);
	}

	public int getCurrentMainStepNumber(){
		return this.currentMainStep;
	}

	private void resetBase(){
		if (!this.started)
			return;
		// Marking the step as one past the last makes later setMainStep calls return early.
		this.currentMainStep = this.mainStepCount;
		// Adjusting stays on across both changes, so listeners are notified once, for the final
		// state.
		this.combined.setValueIsAdjusting(true);
		this.combined.setExtentModel(null);
		// Value equal to the total with extent 0 puts the combined model at its end.
		this.baseModel.setRangeProperties(this.totalWeight, 0, 0, this.totalWeight, false);
		this.combined.setValueIsAdjusting(false);
	}

	public void setMainStep(int stepNumber, BoundedRangeModel subStepModel){
		if (!this.started)
			return;
		// Earlier or repeated step numbers are ignored, so steps only advance.
		if (stepNumber <= this.currentMainStep)
			return;
		if (stepNumber >= this.mainStepCount) {
			end();
			return;
		}
		this.currentMainStep = stepNumber;
		this.combined.setValueIsAdjusting(true);
		this.combined.setExtentModel(subStepModel);
		// For example, weights {2,3,5} at step 1 give value 2, extent 3 and range 0..10.
		this.baseModel.setRangeProperties(
			(this.currentMainStep>0? this.cumulativeWeights[this.currentMainStep-1]:0),
			this.mainStepWeights[this.currentMainStep],
			0, this.totalWeight, false);
		this.combined.setValueIsAdjusting(false);
	}

	public void setMainStep(int stepNumber, int maximum){
		// Creates a sub-step model with value 0 and extent 1 that runs up to maximum.
		setMainStep(stepNumber, new DefaultBoundedRangeModel(0, 1, 0, maximum));
	}

	public void setMainStep(int stepNumber){
		setMainStep(stepNumber, null);
	}

	public void nextMainStep(BoundedRangeModel subStepModel){
		setMainStep(this.currentMainStep+1, subStepModel);
	}

	public void nextMainStep(int maximum){
		setMainStep(this.currentMainStep+1, maximum);
	}

	public void nextMainStep(){
		nextMainStep(null);
	}

	public int getSubStep(){
		BoundedRangeModel rangeModel = this.combined.getExtentModel();
		return (rangeModel != null)? rangeModel.getValue():0;
	}

	public void nextSubStep(){
		setSubStep(getSubStep()+1);
	}

	public void setSubStep(int value){
		BoundedRangeModel subStepModel = this.combined.getExtentModel();
		// With no sub-step model yet, value+10 is used as the maximum.
		setSubStep(value, (subStepModel != null)? subStepModel.getMaximum():value+10);
	}

	public void setSubStep(int value, int minimum, int maximum){
		BoundedRangeModel rangeModel = this.combined.getExtentModel();
		if (rangeModel == null) {
			BoundedRangeModel newRangeModel = new DefaultBoundedRangeModel();
			newRangeModel.setRangeProperties(value, 1, -minimum, maximum, false);
			setSubStepBoundedRangeModel(newRangeModel);
		}
		else {
			rangeModel.setRangeProperties(value, rangeModel.getExtent(), -minimum, maximum, false);
		}
	}

	public void setSubStep(int value, int maximum){
		BoundedRangeModel rangeModel = this.combined.getExtentModel();
		if (rangeModel == null) {
			BoundedRangeModel newRangeModel = new DefaultBoundedRangeModel();
			newRangeModel.setRangeProperties(value, 1, 0, maximum, false);
			setSubStepBoundedRangeModel(newRangeModel);
		}
		else {
			// Keeps the existing extent and minimum; only the value and the maximum change.
			rangeModel.setRangeProperties(value, rangeModel.getExtent(), rangeModel.getMinimum(), maximum, false);
		}
	}

	public void setLastSubStep(){
		BoundedRangeModel rangeModel = this.combined.getExtentModel();
		if (rangeModel != null) {
			setSubStep(rangeModel.getMaximum(), rangeModel.getMinimum(), rangeModel.getMaximum());
		}
		else {
			setSubStep(1, 1);
		}
	}

	public int getValue() {
		// This is the highest combined value seen, not the current one.
		return this.highestValue;
	}

	public int getExtent() {
		return this.combined.getExtent();
	}

	public int getMinimum() {
		return this.combined.getMinimum();
	}

	public int getMaximum() {
		return this.combined.getMaximum();
	}

	public boolean getValueIsAdjusting() {
		// Always reports that it is not adjusting; the assertion checks that the combined model is
		// not in the middle of an update.
		assert !this.combined.getValueIsAdjusting();
		return false;
	}

	/**
	 * Every setter throws, because progress changes only through the step and sub-step methods.
	 */
	public void setValue(int value) {
		throw new UnsupportedOperationException(
			"value manipulation operation not supported.");
	}

	public void setExtent(int extent) {
		throw new UnsupportedOperationException(
			"extend manipulation operation not supported.");
	}

	public void setMinimum(int minimum) {
		throw new UnsupportedOperationException(
			"minimum manipulation operation not supported.");
	}

	public void setMaximum(int maximum) {
		throw new UnsupportedOperationException(
			"maximum manipulation operation not supported.");
	}

	public void setRangeProperties(
		int value,
		int extent,
		int min,
		int max,
		boolean adjusting) {
		throw new UnsupportedOperationException(
			"range manipulation operation not supported.");
	}

	public void setValueIsAdjusting(boolean b) {
		throw new UnsupportedOperationException(
			"isAdjusting manipulation operation not supported.");
	}

	/**
	 * Loops over a snapshot, so listeners may add or remove listeners during the call. An emptied
	 * list is dropped back to null.
	 */
	void fireStateChanged(ChangeEvent e) {
		if (this.listeners != null) {
			if (!this.listeners.isEmpty()) {
				Object[] contents = this.listeners.toArray();
				for (int i = 0; i < contents.length; i++) {
					((ChangeListener)contents[i]).stateChanged(e);
				}
			}
			else {
				this.listeners = null;
			}
		}
	}

	public void addChangeListener(ChangeListener l) {
		if (l != null) {
			if (this.listeners == null) {
				this.listeners = new ArrayList();
			}
			// Registering the same listener twice has no effect.
			if (!this.listeners.contains(l)) {
				this.listeners.add(l);
			}
		}
	}

	public void removeChangeListener(ChangeListener l) {
		if (l != null && this.listeners != null) {
			this.listeners.remove(l);
		}
	}

	private class SubProgressChangeListener
		implements ChangeListener {

		public void stateChanged(ChangeEvent e) {
			// Reads the merged value after the combined model has recalculated it.
			int newValue = CombinedProgressManager.this.combined.getValue();
			if (CombinedProgressManager.this.highestValue < newValue)
				CombinedProgressManager.this.highestValue = newValue;
			fireStateChanged(e);
		}

	}

}
