/*
 * Reply model whose result field holds one GeneralInfo object.
 */
package com.talvavo.apps.clinic.io.model;

import com.talvavo.apps.io.model.GenericResponse;

public class GeneralInfoResponse extends GenericResponse {
	public GeneralInfo result;
}
