package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.MaskingCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups masking criteria of one type together with the namespaces their expressions need.
 */
public class PayloadMasker {
	private List<MaskingCriteria> maskingCriteria;
	private String type;
	private Map<String, String> nsMap;
	
	/**
	 * Get Namespace Map
	 * @return nsMap
	 */
	public Map<String, String> getNsMap() {
		return nsMap;
	}
	
	/**
	 * Set Namespace Map
	 * @param nsMap
	 */
	public void setNsMap(Map<String, String> nsMap) {
		this.nsMap = nsMap;
	}

	/**
	 * Constructor
	 * @param type
	 * @param maskingCriteria
	 */
	public PayloadMasker(String type, List<MaskingCriteria> maskingCriteria) {
		this.type = type;
		// The list is kept by reference, so later add calls write into the caller's list.
		this.maskingCriteria = maskingCriteria;
	}
	
	/**
	 * Constructor
	 * @param type
	 * @param maskingCriteria
	 * @param nsMap
	 */
	public PayloadMasker(String type, List<MaskingCriteria> maskingCriteria, Map<String, String> nsMap) {
		this.type = type;
		this.maskingCriteria = maskingCriteria;
		this.nsMap = nsMap;
	}
	
	/**
	 * Clones a PayloadMasker object
	 * @param masker
	 * @return PayloadMasker
	 */
	public static PayloadMasker clone(PayloadMasker masker) {
		// Shallow copy: the list and map are new, but the MaskingCriteria objects are shared with
		// the source.
		List<MaskingCriteria> maskingCriteriaClone = masker.getMaskingCriteria()==null?null:new ArrayList<>(masker.getMaskingCriteria());
		Map<String, String> nsMapClone = masker.getNsMap()==null?null:new HashMap<>(masker.getNsMap());
		return new PayloadMasker(masker.getType(), maskingCriteriaClone, nsMapClone);
	}
	
	/**
	 * Gets list of masking criteria
	 * @return
	 */
	public List<MaskingCriteria> getMaskingCriteria() {
		return this.maskingCriteria;
	}
	
	/**
	 * Sets list of masking criteria
	 * @param maskingCriteria
	 */
	public void setMaskingCriteria(List<MaskingCriteria> maskingCriteria) {
		this.maskingCriteria = maskingCriteria;
	}
	
	/**
	 * Gets type of expression
	 * @return
	 */
	public String getType() {
		return this.type;
	}
	
	/**
	 * Merges another masker into this one and mutates this masker's list. When this masker has no
	 * list yet, it takes the other masker's list itself, so the two then share it.
	 */
	public void add(PayloadMasker masker) {
		if (this.maskingCriteria != null) {
			this.maskingCriteria.addAll(masker.getMaskingCriteria());
		} else {
			this.maskingCriteria = masker.getMaskingCriteria();
		}
		if (masker.getNsMap()!=null) {
			if (this.nsMap == null) {
				this.nsMap = new HashMap<>();
			}
			// Entries from the incoming masker replace existing ones with the same prefix.
			for (Map.Entry<String, String> entry : masker.getNsMap().entrySet()) {
				this.nsMap.put(entry.getKey(), entry.getValue());
			}
		}
	}
}
