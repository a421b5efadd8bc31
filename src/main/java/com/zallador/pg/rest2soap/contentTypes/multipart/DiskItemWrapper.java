/*
 * Wraps one uploaded multipart item together with its field name and turns its content into a
 * value. A form field becomes a String, and a file part becomes a DataHandler over a disk-backed
 * data source. getDiskItemValue chooses between the two and reports any failure as
 * FileUploadException.
 */
package com.zallador.pg.rest2soap.contentTypes.multipart;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.apache.axis2.builder.DiskFileDataSource;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * This is the DiskItemWrapper class wraps the disk file items, which is needed for 
 * multipart requests.
 */  
public final class DiskItemWrapper {

    private String itemName;
    private DiskFileItem dskFileItem;

    /**
     * A null item leaves both the name and the item null, so getDiskItemValue then returns null.
     */
    public DiskItemWrapper(DiskFileItem item) {
        if (item != null) {
            setItemName(item.getFieldName());
            setDskFileItem(item);
        }
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public DiskFileItem getDskFileItem() {
        return dskFileItem;
    }

    public void setDskFileItem(DiskFileItem dskFileItem) {
        this.dskFileItem = dskFileItem;
    }

    /**
     * Any error from decoding, such as an unknown charset name, or from building the data source
     * is rethrown as FileUploadException with only the original message.
     */
    public Object getDiskItemValue(String charSetEncoding) throws FileUploadException {
        Object value = null;
        if (dskFileItem != null) {
            boolean isFormField = dskFileItem.isFormField();
            try {
                if (isFormField) {
                    value = getTextParameter(dskFileItem, charSetEncoding);
                } else {
                    value = getFileParameter(dskFileItem);
                }
            } catch (Exception ex) {
                throw new FileUploadException(ex.getMessage());
            }
        }
        return value;
    }

    /**
     * The item's own charset wins, then the argument, then UTF-8; for example, no item charset and
     * "ISO-8859-1" given decodes as ISO-8859-1. get() reads the whole item into memory.
     */
    public String getTextParameter(DiskFileItem diskFileItem, String characterEncoding) throws Exception {
        String encoding = diskFileItem.getCharSet();
        if (encoding == null) {
            encoding = characterEncoding;
        }
        String textValue;
        if (encoding == null) {
            textValue = new String(diskFileItem.get(), "UTF-8");
        } else {
            textValue = new String(diskFileItem.get(), encoding);
        }
        return textValue;
    }

    public DataHandler getFileParameter(DiskFileItem diskFileItem) throws Exception {
        DataSource dataSource = new DiskFileDataSource(diskFileItem);
        return new DataHandler(dataSource);
    }
}
