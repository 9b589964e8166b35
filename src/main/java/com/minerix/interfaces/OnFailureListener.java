/*
 * Callback that receives the parsed response when a request fails.
 */
package com.minerix.interfaces;

import com.minerix.services.BaseResponse;

public interface OnFailureListener {
	void onFailure(BaseResponse response);
}
