/*
 * Serializable value holder for an id, a list of strings and four booleans, all public, mutable
 * and set by the constructor. The list is kept by reference, so later changes to the caller's list
 * show here. Serialization needs the list's runtime class to be serializable.
 */
package com.galtenor.lebian.main;

import java.io.Serializable;
import java.util.List;

public class OverlayConfig implements Serializable {

    public String id;
    public List<String> overlayList;
    public boolean overlayMetaData;
    public boolean overlayMetaInf;
    public boolean overlaySign;
    public boolean overlaySignV2Channel;

    public OverlayConfig(
            String id,
            List<String> overlayList,
            boolean overlayMetaData,
            boolean overlayMetaInf,
            boolean overlaySign,
            boolean overlaySignV2Channel
    ){
        this.id = id;
        this.overlayList = overlayList;
        this.overlayMetaData = overlayMetaData;
        this.overlayMetaInf = overlayMetaInf;
        this.overlaySign = overlaySign;
        this.overlaySignV2Channel = overlaySignV2Channel;
    }
}
