package app.channel;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

/** Sends a null result, or the wrapped error, back through the channel reply. */
class ReplyE2M implements ChannelApi.VoidCallback  {
  final ArrayList values;

  final BasicMessageChannel.Reply reply;

  ReplyE2M(ArrayList values, BasicMessageChannel.Reply reply) {
    this.values = values;
    this.reply = reply;
  }

  @Override
  public void success() {
    // A null is inserted at index 0 of the caller's own list, shifting entries right: [a] becomes
    // [null, a].
    values.add(0, null);
    reply.reply(values);
  }

  @Override
  public void error(Throwable t) {
    ArrayList<Object> errorList = ChannelApi.wrapError(t);

    reply.reply(errorList);
  }
}
