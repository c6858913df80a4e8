/*
 * Answers a channel message with a DataRecord result: success puts the record at the front of the
 * given list and replies with that list, while error replies with a separate wrapped-error list.
 */
package app.channel;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

/** Sends the result, or the wrapped error, back through the channel reply. */
class ReplyE2C implements ChannelApi.ResultCallback<ChannelApi.DataRecord>  {
  final ArrayList values;

  final BasicMessageChannel.Reply reply;

  ReplyE2C(ArrayList values, BasicMessageChannel.Reply reply) {
    this.values = values;
    this.reply = reply;
  }

  @Override
  public void success(ChannelApi.DataRecord result) {
    // The caller's list is changed in place, so it also holds the record afterwards.
    values.add(0, result);
    reply.reply(values);
  }

  @Override
  public void error(Throwable t) {
    ArrayList<Object> errorList = ChannelApi.wrapError(t);

    reply.reply(errorList);
  }
}
