/*
 * Overrides isUnitManager of the IM group chat so that it asks the ToddlerCareService found
 * through AppRouter.
 */
package com.velvivex.itofoolibrary.interlocution.group;

import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;

/**
 * The chat of an interlocution group (a community, department or personal group of the
 * interlocution tab). Unit managers are told apart through the app's ToddlerCareService.
 */
public class GroupChatFragment extends com.velvivex.itofoolibrary.im.group.GroupChatFragment
{
	protected boolean isUnitManager()
	{
		ToddlerCareService service = AppRouter.get().service(ToddlerCareService.class);
		// If no service is registered, the user counts as not a manager.
		return service != null && service.isUnitManager();
	}
}
