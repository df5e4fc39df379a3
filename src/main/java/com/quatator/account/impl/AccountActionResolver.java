package com.quatator.account.impl;

import com.quatator.workitem.impl.BasicActionResolver;

/**
 * Class which is responsible for defining valid actions for Account Work Items of different status.
 *
 */
public class AccountActionResolver extends BasicActionResolver {

    /**
     * Item type name the base resolver is built with for account work items.
     */
    private static final String ACCOUNT_ITEM_TYPE = "account";

    /**
     * Constructor.
     *
     */
    public AccountActionResolver() {
        super(ACCOUNT_ITEM_TYPE);
    }

}
