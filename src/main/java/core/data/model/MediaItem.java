package core.data.model;

import model.DeliveryInfo;

/** A delivery line of the pincode check, as the product page's parts name it. */
public class MediaItem extends DeliveryInfo {
}
