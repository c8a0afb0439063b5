/*
 * Copies each non-null field of a CollectContext onto a BusinessCollectEvent in place, so values
 * already on the event survive wherever the context has none. Scalar fields are assigned directly,
 * while list fields either refill the event's own list or, when the event has none, get a fresh
 * copy.
 */
package com.calnelor.general.core.collect.support;

import com.calnelor.general.core.collect.BusinessCollectEvent;

import java.util.ArrayList;
import java.util.List;

public class CollectMapperImpl implements CollectMapper {

    @Override
    public void map(CollectContext context, BusinessCollectEvent collectEvent) {
        // A null context leaves the event untouched; a null event is not checked and throws once
        // it is first touched, at the latest at the getErrors call.
        if ( context == null ) {
            return;
        }

        // Each scalar is set only when present, e.g. a context with a null channel and a set
        // status keeps the event's channel and overwrites its status.
        if ( context.getChannel() != null ) {
            collectEvent.setChannel( context.getChannel() );
        }
        if ( context.getCheckType() != null ) {
            collectEvent.setCheckType( context.getCheckType() );
        }
        if ( context.getStatus() != null ) {
            collectEvent.setStatus( context.getStatus() );
        }
        // An existing list is cleared and refilled so the same list object stays on the event; a
        // null context list keeps the old entries, while an empty one empties the list.
        if ( collectEvent.getErrors() != null ) {
            List<String> list = context.getErrors();
            if ( list != null ) {
                collectEvent.getErrors().clear();
                collectEvent.getErrors().addAll( list );
            }
        }
        else {
            // Without an existing list the event gets a new ArrayList copy, so later changes to
            // the context's list do not reach the event.
            List<String> list = context.getErrors();
            if ( list != null ) {
                collectEvent.setErrors( new ArrayList<String>( list ) );
            }
        }
        if ( collectEvent.getRemoteErrors() != null ) {
            List<String> list = context.getRemoteErrors();
            if ( list != null ) {
                collectEvent.getRemoteErrors().clear();
                collectEvent.getRemoteErrors().addAll( list );
            }
        }
        else {
            List<String> list = context.getRemoteErrors();
            if ( list != null ) {
                collectEvent.setRemoteErrors( new ArrayList<String>( list ) );
            }
        }
        if ( context.getTaskId() != null ) {
            collectEvent.setTaskId( context.getTaskId() );
        }
        if ( context.getMsgId() != null ) {
            collectEvent.setMsgId( context.getMsgId() );
        }
        // Invoices and invoice names follow the same refill-or-copy rule as the error lists.
        if ( collectEvent.getInvoices() != null ) {
            List<String> list1 = context.getInvoices();
            if ( list1 != null ) {
                collectEvent.getInvoices().clear();
                collectEvent.getInvoices().addAll( list1 );
            }
        }
        else {
            List<String> list1 = context.getInvoices();
            if ( list1 != null ) {
                collectEvent.setInvoices( new ArrayList<String>( list1 ) );
            }
        }
        if ( collectEvent.getInvoiceNames() != null ) {
            List<String> list2 = context.getInvoiceNames();
            if ( list2 != null ) {
                collectEvent.getInvoiceNames().clear();
                collectEvent.getInvoiceNames().addAll( list2 );
            }
        }
        else {
            List<String> list2 = context.getInvoiceNames();
            if ( list2 != null ) {
                collectEvent.setInvoiceNames( new ArrayList<String>( list2 ) );
            }
        }
        if ( context.getCallbackType() != null ) {
            collectEvent.setCallbackType( context.getCallbackType() );
        }
        // Sizes are copied as objects, so a context size of 0 still overwrites the event's value;
        // only null is skipped.
        if ( context.getCollectionSize() != null ) {
            collectEvent.setCollectionSize( context.getCollectionSize() );
        }
        if ( context.getDetailSize() != null ) {
            collectEvent.setDetailSize( context.getDetailSize() );
        }
        // Tenant and user fields each have their own null check, so a context holding only tenant
        // data updates the tenant and keeps the event's user.
        if ( context.getTenantId() != null ) {
            collectEvent.setTenantId( context.getTenantId() );
        }
        if ( context.getTenantCode() != null ) {
            collectEvent.setTenantCode( context.getTenantCode() );
        }
        if ( context.getTenantName() != null ) {
            collectEvent.setTenantName( context.getTenantName() );
        }
        if ( context.getUserUniqId() != null ) {
            collectEvent.setUserUniqId( context.getUserUniqId() );
        }
        if ( context.getUserName() != null ) {
            collectEvent.setUserName( context.getUserName() );
        }
        if ( context.getUserCode() != null ) {
            collectEvent.setUserCode( context.getUserCode() );
        }
        if ( context.getExt1() != null ) {
            collectEvent.setExt1( context.getExt1() );
        }
        if ( context.getExt2() != null ) {
            collectEvent.setExt2( context.getExt2() );
        }
        if ( context.getExt3() != null ) {
            collectEvent.setExt3( context.getExt3() );
        }
        if ( context.getSign() != null ) {
            collectEvent.setSign( context.getSign() );
        }
        if ( context.getWarnMsg() != null ) {
            collectEvent.setWarnMsg( context.getWarnMsg() );
        }
    }
}
