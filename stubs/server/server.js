// Stand-in for the voice room's signalling server (socket.io): rooms by roomId, each with its
// users, 10 seats, chat history and at most one screen share. Every change is answered with a
// room:state to each member; peer:signal is relayed to its addressee only. Listens on 127.0.0.1,
// port from PORT (3000 by default, 0 for a free one) and prints "listening <port>".
const http = require('http');
const { Server } = require('socket.io');

const SEATS = 10;
const HISTORY = 50;
const COLORS = ['#ff9f43', '#3ddc97', '#54a0ff', '#ff6b81', '#feca57', '#a29bfe', '#48dbfb', '#1dd1a1'];
const rooms = new Map();
const server = http.createServer();
const io = new Server(server);

function roomOf(id) {
  if (!rooms.has(id)) {
    rooms.set(id, { id, name: id + ' 号房间', topic: '欢迎来到语音房间', users: new Map(),
      seats: new Array(SEATS).fill(null), messages: [], screen: null, joins: 0 });
  }
  return rooms.get(id);
}

function say(room, msg) {
  room.messages.push(msg);
  if (room.messages.length > HISTORY) room.messages.shift();
  io.to('room:' + room.id).emit('chat:message', msg);
}

function sendState(room) {
  const users = [...room.users.values()].map(u => ({ id: u.id, name: u.name, color: u.color }));
  for (const id of room.users.keys()) {
    io.to(id).emit('room:state', {
      room: { name: room.name, topic: room.topic, online: room.users.size },
      you: id, users, seats: room.seats, messages: room.messages, screen: room.screen,
    });
  }
}

function seatOf(room, id) { return room.seats.findIndex(s => s && s.id === id); }

io.on('connection', socket => {
  let room = null;
  const me = () => room && room.users.get(socket.id);

  function leave() {
    if (!room) return;
    const r = room, u = me();
    room = null;
    socket.leave('room:' + r.id);
    const seat = seatOf(r, socket.id);
    if (seat >= 0) r.seats[seat] = null;
    if (r.screen && r.screen.sharer === socket.id) {
      r.screen = null;
      io.to('room:' + r.id).emit('screen:state', null);
    }
    r.users.delete(socket.id);
    io.to('room:' + r.id).emit('peer:left', { id: socket.id });
    say(r, { type: 'system', name: '', color: '', text: u.name + ' 离开了房间' });
    sendState(r);
  }

  socket.on('room:join', p => {
    leave();
    room = roomOf(String((p && p.roomId) || 1));
    const name = String((p && p.name) || '玩家').slice(0, 20);
    const u = { id: socket.id, name, color: COLORS[room.joins++ % COLORS.length], avatar: (p && p.avatar) || '' };
    socket.to('room:' + room.id).emit('peer:joined', { id: u.id });
    say(room, { type: 'system', name: '', color: '', text: name + ' 进入了房间' });
    room.users.set(u.id, u);
    socket.join('room:' + room.id);
    sendState(room);
  });

  socket.on('room:leave', leave);
  socket.on('disconnect', leave);

  socket.on('seat:take', p => {
    const u = me(), seat = p && p.seat;
    if (!u) return;
    if (!Number.isInteger(seat) || seat < 0 || seat >= SEATS) return socket.emit('error:msg', { message: '没有这个麦位' });
    if (room.seats[seat]) return socket.emit('error:msg', { message: '这个麦位已经有人了' });
    const old = seatOf(room, u.id);
    const mic = old >= 0 && room.seats[old].mic;
    if (old >= 0) room.seats[old] = null;
    room.seats[seat] = { id: u.id, name: u.name, color: u.color, mic };
    sendState(room);
  });

  socket.on('seat:leave', () => {
    const seat = room ? seatOf(room, socket.id) : -1;
    if (seat < 0) return;
    room.seats[seat] = null;
    sendState(room);
  });

  socket.on('mic:set', p => {
    const seat = room ? seatOf(room, socket.id) : -1;
    if (seat < 0) return socket.emit('error:msg', { message: '请先上麦' });
    room.seats[seat].mic = !!(p && p.on);
    sendState(room);
  });

  socket.on('chat:send', p => {
    const u = me(), text = String((p && p.text) || '').trim();
    if (!u || !text) return;
    say(room, { type: 'user', name: u.name, color: u.color, text });
  });

  socket.on('screen:start', () => {
    const u = me();
    if (!u) return;
    if (room.screen && room.screen.sharer !== u.id) return socket.emit('error:msg', { message: room.screen.name + ' 正在共享屏幕' });
    room.screen = { sharer: u.id, name: u.name };
    io.to('room:' + room.id).emit('screen:state', room.screen);
  });

  socket.on('screen:stop', () => {
    if (!room || !room.screen || room.screen.sharer !== socket.id) return;
    room.screen = null;
    io.to('room:' + room.id).emit('screen:state', null);
  });

  socket.on('peer:signal', p => {
    if (!room || !p || !room.users.has(p.to)) return;
    io.to(p.to).emit('peer:signal', { from: socket.id, kind: p.kind, data: p.data });
  });
});

server.listen(Number(process.env.PORT || 3000), '127.0.0.1', () => {
  console.log('listening ' + server.address().port);
});
