/*
 * Exposes a gRPC data-warp endpoint that passes protobuf messages to the reader and writer
 * functions given at construction. Each call decodes the JSON bytes carried in the protobuf header
 * into a GRPCHeader with Jackson; writes also decode the payload into a GRPCPayload. The call then
 * applies the matching function and returns its result as JSON in a single GDataPayload before
 * completing the stream. JSON decode or encode failures reach the client as an INTERNAL status,
 * while runtime failures are logged and rethrown.
 */
package com.zallador.pg.ports.grpc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.function.BiFunction;
import java.util.function.Function;

public class GRPCDataWarpPortService extends GDataWarpPortGrpc.GDataWarpPortImplBase {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(GRPCDataWarpPortService.class, ILoggerProvider.LoggingFacility.DATASPACE);
    private static final ILogger LOGGER = LOG_RES.logger();

    /**
     * The writer receives the decoded header and payload, and its returned payload becomes the
     * response; the reader gets the header alone. Neither function is null-checked, so a null one
     * fails on first use with a runtime exception.
     */
    private BiFunction<GRPCHeader, GRPCPayload, GRPCPayload> writer;
    Function<GRPCHeader, GRPCPayload> reader;

    public GRPCDataWarpPortService(Function<GRPCHeader, GRPCPayload> reader, BiFunction<GRPCHeader, GRPCPayload, GRPCPayload> writer) {
        this.writer = writer;
        this.reader = reader;
    }

    @Override
    public void read(Datawarp.GDataHeader request, io.grpc.stub.StreamObserver<Datawarp.GDataPayload> responseObserver) {
        LOGGER.traceString(()-> "GRPCDataWarpPortService read invoked");
        ByteString byteString = request.getHeader();
        // A fresh mapper is built per call, so no mapper state is shared between requests.
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            // Decoding, applying the reader and encoding all sit inside the try, so malformed
            // header JSON lands in the IOException branch before the reader is called.
            GRPCHeader header = mapper.readValue(byteString.toByteArray(), GRPCHeader.class);
            GRPCPayload payload = this.reader.apply(header);
            responseObserver.onNext(Datawarp.GDataPayload.newBuilder().setPayload(ByteString.copyFrom(mapper.writeValueAsBytes(payload))).build());
            // The stream gets exactly one message and then completes; if any earlier step throws,
            // neither of these runs.
            responseObserver.onCompleted();
        }
        catch (IOException e) {
            LOGGER.errorString(()->"IOException occurred in GRPCDataWarpPortService while reading from the reader with error message: "
                    + e.getMessage());
            LOGGER.debugStackTrace(()->"Exception while reading", e);
            // The exception message becomes the status description, and the exception is attached
            // as the cause.
            responseObserver.onError(Status.INTERNAL.withDescription(e.getMessage()).withCause(e).asRuntimeException());
        }
        catch (RuntimeException e) {
            LOGGER.errorString(()->"RuntimeException occurred in GRPCDataWarpPortService while reading from the reader with error message: "
                    + e.getMessage());
            LOGGER.debugStackTrace(()->"Exception while reading", e);
            // Runtime exceptions, including those thrown by the reader, are not turned into
            // onError here; they leave the method after logging.
            throw e;
        }
    }

    @Override
    public void write(Datawarp.WriteMessage request, StreamObserver<Datawarp.GDataPayload> responseObserver) {
        LOGGER.traceString(()-> "GRPCDataWarpPortService write invoked");
        Datawarp.GDataHeader header = request.getHeader();
        Datawarp.GDataPayload payload = request.getPayload();
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Both header and payload must decode before the writer runs, so a failure in either
            // means nothing is written.
            GRPCHeader gh = mapper.readValue(header.getHeader().toByteArray(), GRPCHeader.class);
            GRPCPayload gp  = mapper.readValue(payload.getPayload().toByteArray(), GRPCPayload.class);

            GRPCPayload response = this.writer.apply(gh, gp);
            responseObserver.onNext(Datawarp.GDataPayload.newBuilder().setPayload(ByteString.copyFrom(mapper.writeValueAsBytes(response))).build());
            responseObserver.onCompleted();
            }
            catch (IOException ex) {
                LOGGER.errorString(()->"IOException occurred in GRPCDataWarpPortService while writing to the writer with error message: "
                        + ex.getMessage());
                LOGGER.debugStackTrace(()->"Exception while writing", ex);
                responseObserver.onError(Status.INTERNAL.withDescription(ex.getMessage()).withCause(ex).asRuntimeException());
            }
            catch (RuntimeException ex) {
                LOGGER.errorString(()->"RuntimeException occurred in GRPCDataWarpPortService while writing to the writer with error message: "
                        + ex.getMessage());
                LOGGER.debugStackTrace(()->"Exception while writing", ex);
                throw ex;
            }
        }
}
