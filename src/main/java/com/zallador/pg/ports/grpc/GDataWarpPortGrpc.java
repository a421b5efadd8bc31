/*
 * Describes a remote service named datawarp.GDataWarpPort with two unary calls, Read taking a
 * GDataHeader and Write taking a WriteMessage, both answering with a GDataPayload, and provides
 * both the client and server sides of it over gRPC. Each call's MethodDescriptor is built lazily
 * once and then shared by the three client stub styles, by the server binding and by the service
 * descriptor. Clients get a stub for a Channel from newStub, newBlockingStub or newFutureStub.
 * Servers subclass GDataWarpPortImplBase, override read and write and register the instance, after
 * which bindService routes incoming calls through MethodHandlers by a numeric method id.
 */
package com.zallador.pg.ports.grpc;

public final class GDataWarpPortGrpc {

  private GDataWarpPortGrpc() {}

  /**
   * Prefix of every full method name: generateFullMethodName joins it to the method name with a
   * slash, so Read becomes "datawarp.GDataWarpPort/Read"; client and server must use the same
   * string or a call will not match a registered method.
   */
  public static final String SERVICE_NAME = "datawarp.GDataWarpPort";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<Datawarp.GDataHeader,
      Datawarp.GDataPayload> getReadMethod;

  /**
   * Returns the Read descriptor, whose protobuf marshallers turn GDataHeader requests and
   * GDataPayload responses into bytes and back; each marshaller uses its type's default instance
   * to find that type's parser.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Read",
      requestType = Datawarp.GDataHeader.class,
      responseType = Datawarp.GDataPayload.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<Datawarp.GDataHeader,
      Datawarp.GDataPayload> getReadMethod() {
    io.grpc.MethodDescriptor<Datawarp.GDataHeader, Datawarp.GDataPayload> getReadMethod;
    // Double-checked locking: the volatile field is read without the lock so later calls skip
    // locking, and it is rechecked inside the lock so threads racing on the first call build only
    // one descriptor; volatile makes the fully built object visible to other threads.
    if ((getReadMethod = GDataWarpPortGrpc.getReadMethod) == null) {
      synchronized (GDataWarpPortGrpc.class) {
        if ((getReadMethod = GDataWarpPortGrpc.getReadMethod) == null) {
          GDataWarpPortGrpc.getReadMethod = getReadMethod =
              io.grpc.MethodDescriptor.<Datawarp.GDataHeader, Datawarp.GDataPayload>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Read"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Datawarp.GDataHeader.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Datawarp.GDataPayload.getDefaultInstance()))
              .setSchemaDescriptor(new GDataWarpPortMethodDescriptorSupplier("Read"))
              .build();
        }
      }
    }
    return getReadMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.zallador.pg.ports.grpc.Datawarp.WriteMessage,
      com.zallador.pg.ports.grpc.Datawarp.GDataPayload> getWriteMethod;

  /**
   * Same lazy pattern as for Read, here for Write, whose request is a WriteMessage and whose
   * response is again a GDataPayload; it locks the same class monitor, so both descriptors and the
   * service descriptor share one lock.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Write",
      requestType = com.zallador.pg.ports.grpc.Datawarp.WriteMessage.class,
      responseType = com.zallador.pg.ports.grpc.Datawarp.GDataPayload.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.zallador.pg.ports.grpc.Datawarp.WriteMessage,
      com.zallador.pg.ports.grpc.Datawarp.GDataPayload> getWriteMethod() {
    io.grpc.MethodDescriptor<com.zallador.pg.ports.grpc.Datawarp.WriteMessage, com.zallador.pg.ports.grpc.Datawarp.GDataPayload> getWriteMethod;
    if ((getWriteMethod = GDataWarpPortGrpc.getWriteMethod) == null) {
      synchronized (GDataWarpPortGrpc.class) {
        if ((getWriteMethod = GDataWarpPortGrpc.getWriteMethod) == null) {
          GDataWarpPortGrpc.getWriteMethod = getWriteMethod =
              io.grpc.MethodDescriptor.<com.zallador.pg.ports.grpc.Datawarp.WriteMessage, com.zallador.pg.ports.grpc.Datawarp.GDataPayload>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Write"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zallador.pg.ports.grpc.Datawarp.WriteMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zallador.pg.ports.grpc.Datawarp.GDataPayload.getDefaultInstance()))
              .setSchemaDescriptor(new GDataWarpPortMethodDescriptorSupplier("Write"))
              .build();
        }
      }
    }
    return getWriteMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static GDataWarpPortStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets the library create the stub itself; AbstractStub.newStub calls it
    // with default CallOptions, and the stub's build override makes the copies when options change
    // later.
    io.grpc.stub.AbstractStub.StubFactory<GDataWarpPortStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<GDataWarpPortStub>() {
        @java.lang.Override
        public GDataWarpPortStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new GDataWarpPortStub(channel, callOptions);
        }
      };
    return GDataWarpPortStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static GDataWarpPortBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<GDataWarpPortBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<GDataWarpPortBlockingStub>() {
        @java.lang.Override
        public GDataWarpPortBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new GDataWarpPortBlockingStub(channel, callOptions);
        }
      };
    return GDataWarpPortBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static GDataWarpPortFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<GDataWarpPortFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<GDataWarpPortFutureStub>() {
        @java.lang.Override
        public GDataWarpPortFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new GDataWarpPortFutureStub(channel, callOptions);
        }
      };
    return GDataWarpPortFutureStub.newStub(factory, channel);
  }

  /**
   * Server base: each default method answers with an UNIMPLEMENTED status, so a subclass must
   * override read and write to serve them; bindService is final, so the routing table cannot be
   * replaced.
   */
  public static abstract class GDataWarpPortImplBase implements io.grpc.BindableService {

    /**
     * <pre>
     * Read Data
     * </pre>
     */
    public void read(Datawarp.GDataHeader request,
        io.grpc.stub.StreamObserver<Datawarp.GDataPayload> responseObserver) {
      // Reports UNIMPLEMENTED to the caller through the observer instead of throwing, so a method
      // that is not overridden fails only that one RPC.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getReadMethod(), responseObserver);
    }

    /**
     * <pre>
     * Write Data
     * </pre>
     */
    public void write(com.zallador.pg.ports.grpc.Datawarp.WriteMessage request,
        io.grpc.stub.StreamObserver<com.zallador.pg.ports.grpc.Datawarp.GDataPayload> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getWriteMethod(), responseObserver);
    }

    /**
     * Pairs each descriptor with a MethodHandlers holding this instance and a method id; the id
     * picks the branch in MethodHandlers.invoke, so adding a method takes a descriptor, an id
     * constant, an addMethod entry and a switch case together.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getReadMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                Datawarp.GDataHeader,
                Datawarp.GDataPayload>(
                  this, METHODID_READ)))
          .addMethod(
            getWriteMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.zallador.pg.ports.grpc.Datawarp.WriteMessage,
                com.zallador.pg.ports.grpc.Datawarp.GDataPayload>(
                  this, METHODID_WRITE)))
          .build();
    }
  }

  /**
   * Asynchronous client: calls return at once, and results or errors arrive on the supplied
   * StreamObserver.
   */
  public static final class GDataWarpPortStub extends io.grpc.stub.AbstractAsyncStub<GDataWarpPortStub> {
    private GDataWarpPortStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by the stub base class whenever a with... method (deadline, interceptors and so on)
     * derives a copy with new call options on the same channel.
     */
    @java.lang.Override
    protected GDataWarpPortStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new GDataWarpPortStub(channel, callOptions);
    }

    /**
     * <pre>
     * Read Data
     * </pre>
     */
    public void read(Datawarp.GDataHeader request,
        io.grpc.stub.StreamObserver<Datawarp.GDataPayload> responseObserver) {
      // Each call opens a fresh ClientCall on the channel with this stub's current options, so one
      // stub can run many calls at the same time.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getReadMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Write Data
     * </pre>
     */
    public void write(com.zallador.pg.ports.grpc.Datawarp.WriteMessage request,
        io.grpc.stub.StreamObserver<com.zallador.pg.ports.grpc.Datawarp.GDataPayload> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getWriteMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client: read and write wait on the calling thread and return the decoded
   * GDataPayload, or throw a StatusRuntimeException when the call fails.
   */
  public static final class GDataWarpPortBlockingStub extends io.grpc.stub.AbstractBlockingStub<GDataWarpPortBlockingStub> {
    private GDataWarpPortBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected GDataWarpPortBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new GDataWarpPortBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Read Data
     * </pre>
     */
    public Datawarp.GDataPayload read(Datawarp.GDataHeader request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getReadMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Write Data
     * </pre>
     */
    public com.zallador.pg.ports.grpc.Datawarp.GDataPayload write(com.zallador.pg.ports.grpc.Datawarp.WriteMessage request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getWriteMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future client: each method returns at once with a ListenableFuture that completes with the
   * payload or fails with the call's status.
   */
  public static final class GDataWarpPortFutureStub extends io.grpc.stub.AbstractFutureStub<GDataWarpPortFutureStub> {
    private GDataWarpPortFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected GDataWarpPortFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new GDataWarpPortFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Read Data
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<Datawarp.GDataPayload> read(
        Datawarp.GDataHeader request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getReadMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Write Data
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.zallador.pg.ports.grpc.Datawarp.GDataPayload> write(
        com.zallador.pg.ports.grpc.Datawarp.WriteMessage request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getWriteMethod(), getCallOptions()), request);
    }
  }

  /**
   * Ids that bindService stores in each MethodHandlers and invoke switches on: 0 routes to read
   * and 1 to write; they need only be distinct and match the switch cases.
   */
  private static final int METHODID_READ = 0;
  private static final int METHODID_WRITE = 1;

  /**
   * Adapter from the library's handler interfaces to one GDataWarpPortImplBase; it implements the
   * streaming interfaces as well, but bindService registers it only through asyncUnaryCall, so
   * only the unary invoke is reached.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final GDataWarpPortImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(GDataWarpPortImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The unchecked casts hold because each id is registered only with the descriptor whose
      // request and response types match its branch.
      switch (methodId) {
        case METHODID_READ:
          serviceImpl.read((Datawarp.GDataHeader) request,
              (io.grpc.stub.StreamObserver<Datawarp.GDataPayload>) responseObserver);
          break;
        case METHODID_WRITE:
          serviceImpl.write((com.zallador.pg.ports.grpc.Datawarp.WriteMessage) request,
              (io.grpc.stub.StreamObserver<com.zallador.pg.ports.grpc.Datawarp.GDataPayload>) responseObserver);
          break;
        default:
          // Reached only for an id outside the cases above, which bindService never passes.
          throw new AssertionError();
      }
    }

    /**
     * The streaming entry point has no cases because both service calls are unary.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Links the service to its protobuf schema in Datawarp so tools that inspect services can find
   * the file, service and method descriptions; the service is looked up by its short name
   * GDataWarpPort, without the datawarp package prefix.
   */
  private static abstract class GDataWarpPortBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    GDataWarpPortBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return Datawarp.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("GDataWarpPort");
    }
  }

  private static final class GDataWarpPortFileDescriptorSupplier
      extends GDataWarpPortBaseDescriptorSupplier {
    GDataWarpPortFileDescriptorSupplier() {}
  }

  /**
   * Carries the method name so each MethodDescriptor can point back at its own protobuf method
   * description.
   */
  private static final class GDataWarpPortMethodDescriptorSupplier
      extends GDataWarpPortBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    GDataWarpPortMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Returns the service descriptor listing Read and Write, built once with the same double-checked
   * locking; calling getReadMethod and getWriteMethod while holding the class lock works because
   * Java monitors are reentrant.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (GDataWarpPortGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new GDataWarpPortFileDescriptorSupplier())
              .addMethod(getReadMethod())
              .addMethod(getWriteMethod())
              .build();
        }
      }
    }
    return result;
  }
}
