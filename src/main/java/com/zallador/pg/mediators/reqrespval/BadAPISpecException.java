package com.zallador.pg.mediators.reqrespval;

import com.zallador.pg.exceptions.BadRequestException;

/**
 * Invalid payload as per swagger spec
 *
 */
public class BadAPISpecException extends BadRequestException {

    /**
     * The message is passed on unchanged, so callers localize it first.
     */
    public BadAPISpecException(String message) {
        super(message);
    }

}
