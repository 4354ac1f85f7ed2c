/*
 * A marker type for outbound connections that adds nothing beyond IModelComponent.
 */
package com.pelvaro.gotomeeting.free.datamodel.connection;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;

public interface IDataModelOutboundConnection extends IModelComponent {
}
