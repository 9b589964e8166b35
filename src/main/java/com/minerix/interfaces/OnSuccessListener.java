/*
 * Callback that receives the parsed response when a request succeeds.
 */
package com.minerix.interfaces;

import com.minerix.services.BaseResponse;

public interface OnSuccessListener {
	void onSuccess(BaseResponse response);
}
