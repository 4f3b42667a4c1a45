// Replacement for the app's cloud API (its maker's server is not available here): an express router
// mounted at /cloud. ApiClient.postRequest posts {functionName, userId, userSession, params} to
// /BusinessDetail, /GroupDetail, /ItemDetail, /Coupon, /Order, /UserAccount; the answer is
// {"data": ...} or {"error": {"code", "message"}} (209 = invalid session, checked against Parse
// Server's /users/me). Menus and coupons come from data.json; orders and saved cards are kept in
// stubs/.run/cloud-store.json.
//
// JSON field names chosen here for the app's model classes OrderItem, OrderStateChange, SavedCard,
// DeliveryAddress and Location (written to match):
//  OrderItem (Order "items"[]): itemId (item objectId), itemName, quantity, chefInstructions,
//    options = [{optionCategoryName, selectedKeys: [option names]}] (the shape of OptionCategoryList.toJson).
//    Cart.loadOrder looks the item up by this id in the current menu's catalog.
//  OrderStateChange (Order "orderStateChanges"[]): state, changedAt (ISO text).
//  SavedCard (data[] of createCustomer, findCustomerData, deletePaymentMethod): id (getCardId; it is
//    the paymentToken of an order paid with that card, sent with customerId), brand, last4, expMonth, expYear.
//  DeliveryAddress.addToJson(order) puts name, phone, deliveryAddLine1, deliveryAddLine2, deliveryCity,
//    deliveryState, deliveryZip (the keys Order.userInfo and Cart.findMatchingAddress read);
//    getDeliveryDistance() is sent as orderDistance (metres). Pickup userInfo = {name (the user's
//    "name"), phone (userPhone)}.
//  Location (LocationDetail "location"): {latitude, longitude}. scheduledAt: {__type: "Date", iso}.
//  usrAppConfig colors: "rgba(r,g,b,a)". createCustomer stores the customer id in the user's cus_id.
const fs = require('fs'), path = require('path'), crypto = require('crypto');
const router = require('express').Router();
const DATA = require('./data.json');
const PARSE = 'http://127.0.0.1:1337/parse', APP_ID = 'baodimsum', MASTER_KEY = 'baodimsum-master';
const STORE = path.join(__dirname, '.run', 'cloud-store.json');
const store = fs.existsSync(STORE) ? JSON.parse(fs.readFileSync(STORE, 'utf8')) : { orders: [], cards: {} };
const save = () => fs.writeFileSync(STORE, JSON.stringify(store));

const fail = (code, message) => { throw { code, message }; };
const newId = () => crypto.randomBytes(12).toString('base64').replace(/[^A-Za-z0-9]/g, '').slice(0, 10);
const cents = (x) => Math.round(x * 100) / 100;
const near = (a, b) => Math.abs(a - b) <= 0.02;
const pub = (o) => Object.fromEntries(Object.entries(o).filter(([k]) => k[0] !== '_'));
const business = (id) => DATA.businesses[id] || fail(101, 'Business not found: ' + id);
const location = (b, id) => b.locations.find((l) => l.objectId === id) || fail(101, 'Location not found: ' + id);
const CAT_KEYS = ['category', 'required', 'minChoose', 'maxChoose', 'allowOptionQty'];
const CARD_BRANDS = { visa: ['Visa', '4242'] };

async function parse(method, url, headers, body) {
  const res = await fetch(PARSE + url, { method, body: body && JSON.stringify(body),
    headers: { 'X-Parse-Application-Id': APP_ID, 'Content-Type': 'application/json', ...headers } });
  return [res.ok, await res.json()];
}

// The Parse user of the request's session, which must be the request's userId. Without both, the
// call is refused (209) when `required`, else it runs without a user.
async function sessionUser(req, required = true) {
  if (!required && !req.userId && !req.userSession) return null;
  const [ok, user] = req.userSession ? await parse('GET', '/users/me', { 'X-Parse-Session-Token': req.userSession }) : [false];
  if (!ok || !req.userId || user.objectId !== req.userId) fail(209, 'Invalid session token');
  return user;
}

function checkCoupon(b, code, locId, subTotal) {
  const c = b.coupons.find((c) => c.couponCode.toUpperCase() === String(code || '').trim().toUpperCase()) || fail(141, 'Invalid coupon code.');
  if (c.validFrom && Date.now() < Date.parse(c.validFrom)) fail(141, 'This coupon is not valid yet.');
  if (c.validUntil && Date.now() > Date.parse(c.validUntil)) fail(141, 'This coupon has expired.');
  if (c.locIds && !c.locIds.includes(locId)) fail(141, 'This coupon is not valid at this location.');
  if (subTotal < (c.minSubTotal || 0)) fail(141, `This coupon needs a subtotal of at least $${c.minSubTotal.toFixed(2)}.`);
  const percent = c.percentOff != null;
  return { isCouponValid: true, couponCode: c.couponCode, ...(percent ? { percentOff: c.percentOff } : { amountOff: c.amountOff }),
    discountAmount: cents(percent ? subTotal * c.percentOff / 100 : c.amountOff) };
}

// Price of the chosen options of one cart line; checks names, stock and the categories' limits.
function optionsPrice(item, chosen) {
  let price = 0;
  for (const cat of item.optionCategories || []) {
    const options = cat.options ? Object.assign({}, ...cat.options)
      : Object.fromEntries(Object.entries(cat).filter(([k]) => !CAT_KEYS.includes(k)).map(([k, v]) => [k, { price: v }]));
    const keys = (chosen.find((c) => c.optionCategoryName === cat.category) || { selectedKeys: [] }).selectedKeys;
    if ((cat.minChoose && keys.length < cat.minChoose) || (cat.maxChoose && keys.length > cat.maxChoose))
      fail(141, `${item.itemName}: ${cat.category} needs ${cat.minChoose || 0} to ${cat.maxChoose || 'any'} options.`);
    for (const k of keys) {
      const o = options[k] || fail(141, `Option '${k}' doesn't exist under '${cat.category}'.`);
      if (o.oos) fail(141, `${k} is out of stock.`);
      price += o.price;
    }
  }
  return price;
}

async function acceptPayment(p, req) {
  const user = await sessionUser(req);
  const loc = Object.values(DATA.businesses).flatMap((b) => b.locations).find((l) => l.objectId === p.locationObjectId)
    || fail(101, 'Location not found: ' + p.locationObjectId);
  const b = business(loc.bizId), type = p.orderType;

  const token = String(p.paymentToken || '');
  if (p.customerId) {
    if (p.customerId !== user.cus_id || !(store.cards[user.cus_id] || []).some((c) => c.id === token)) fail(141, 'Unknown saved card.');
  } else if (!/^tok_\w+$/.test(token)) fail(141, 'Invalid payment token.');

  const items = [];
  let subTotal = 0, itemsToPrep = 0;
  for (let i = 0; i < (p.itemCount | 0); i++) {
    const item = b.items.find((it) => it.objectId === p['itemObjectId' + i]);
    if (!item || item.live === false) fail(141, `Item ${item ? item.itemName : p['itemObjectId' + i]} is not available.`);
    const quantity = p['itemQty' + i] | 0, options = p['itemOptionCategories' + i] || [];
    const unitPrice = item.itemPrice + optionsPrice(item, options);
    subTotal += unitPrice * quantity;
    itemsToPrep += quantity;
    items.push({ itemId: item.objectId, itemName: item.itemName, quantity, chefInstructions: p['itemOrderInst' + i] || '', options });
  }
  if (!items.length) fail(141, 'The order has no items.');
  subTotal = cents(subTotal);
  if (!near(subTotal, p.subTotal)) fail(141, `subTotal ${p.subTotal} does not match the menu (${subTotal}).`);

  const coupon = p.couponCode ? checkCoupon(b, p.couponCode, loc.objectId, subTotal) : null;
  const discounted = cents(subTotal - (coupon ? coupon.discountAmount : 0));
  const delivery = loc.deliveryInfo || loc.deliveryConfig;
  const deliveryFee = type === 'Delivery' ? +p.deliveryFee || 0 : 0;
  let userInfo = { name: user.name || user.username, phone: p.userPhone || '' };
  if (type === 'Delivery') {
    if (!delivery) fail(141, 'This location does not deliver.');
    if (discounted < delivery.minAmount) fail(141, `Delivery needs an order of at least $${delivery.minAmount.toFixed(2)}.`);
    const keys = ['name', 'phone', 'deliveryAddLine1', 'deliveryAddLine2', 'deliveryCity', 'deliveryState', 'deliveryZip'];
    userInfo = Object.fromEntries(keys.map((k) => [k, p[k] || '']));
  }
  const taxable = discounted + (type === 'Delivery' && delivery.taxDeliveryFee !== false ? deliveryFee : 0);
  const taxes = cents(taxable * loc.taxes / 100);
  const fee = loc.serviceFee, serviceFee = fee ? cents(fee.feeType === 'percentage' ? fee.fee * discounted / 100 : fee.fee) : 0;
  const tipAmount = +p.tipAmount || 0;
  if (!near(taxes, p.taxes)) fail(141, `taxes ${p.taxes} should be ${taxes}.`);
  if (!near(serviceFee, p.serviceFee || 0)) fail(141, `serviceFee ${p.serviceFee} should be ${serviceFee}.`);
  if (!near(discounted + deliveryFee + taxes + serviceFee + tipAmount, p.totalAmount)) fail(141, 'totalAmount does not add up.');

  let scheduledAt;
  if (p.scheduledAt) {
    const t = Date.parse(p.scheduledAt.iso);
    if (!(t > Date.now() - 60000)) fail(141, 'scheduledAt must be a time in the future.');
    scheduledAt = { __type: 'Date', iso: new Date(t).toISOString() };
  }
  if (p.curbsidePickup && (type !== 'PickUp' || !(loc.curbsidePickup || {}).enabled)) fail(141, 'Curbside pickup is not available here.');

  const now = new Date().toISOString();
  const order = { objectId: newId(), _user: user.objectId, _biz: loc.bizId, orderNum: store.orders.length + 1001,
    locationDetailPointer: { objectId: loc.objectId }, orderType: type, paymentType: p.paymentType, orderState: 'Created',
    orderStateChanges: [{ state: 'Created', changedAt: now }], items, itemCount: items.length, itemsToPrep, subTotal,
    taxes, serviceFee, deliveryFee, tipAmount, totalAmount: cents(p.totalAmount), orderInstructions: p.orderInstructions || '',
    userInfo, isFavorite: false, createdAt: now };
  if (coupon) order.couponInfo = { couponCode: coupon.couponCode, percentOff: coupon.percentOff, amountOff: coupon.amountOff, discountAmount: coupon.discountAmount };
  if (scheduledAt) order.scheduledAt = scheduledAt;
  if (p.curbsidePickup) order.curbsidePickup = { vMakeModel: p.curbsidePickup.vMakeModel || '', vColor: p.curbsidePickup.vColor || '' };
  store.orders.push(order);
  save();
  return { orderId: order.objectId };
}

async function userOrder(p, req) {
  const user = await sessionUser(req);
  return store.orders.find((o) => o.objectId === (p.objectId || p.orderId) && o._user === user.objectId) || fail(101, 'Order not found.');
}

// The user's saved cards; a customerId sent by the app must be the user's cus_id.
async function customerCards(p, req) {
  const user = await sessionUser(req);
  if (p.customerId && p.customerId !== user.cus_id) fail(141, 'Unknown customer.');
  return [user, user.cus_id ? (store.cards[user.cus_id] = store.cards[user.cus_id] || []) : []];
}

const FUNCTIONS = {
  BusinessDetail: {
    getAllLocations: (p) => { const b = business(p.bizId); return { BusinessDetail: b.detail, BusinessLocations: b.locations }; },
  },
  GroupDetail: {
    getGroupDetails: (p) => {
      const b = business(p.bizId);
      if (p.locId) location(b, p.locId);
      return b.groups.map(({ parent, ...g }) => ({ ...g, ...(parent && { parentGroup: { objectId: parent } }),
        childGroupIds: b.groups.filter((c) => c.parent === g.objectId).map((c) => c.objectId),
        itemIds: b.items.filter((i) => i.group === g.objectId).map((i) => i.objectId) }));
    },
  },
  ItemDetail: {
    getItemDetails: (p) => {
      const b = business(p.bizId);
      if (p.locId) location(b, p.locId);
      return b.items.map(({ group, ...i }) => ({ ...i, groupDetailPointer: { objectId: group } }));
    },
  },
  Coupon: {
    validateCoupon: async (p, req) => {
      await sessionUser(req, false);
      const b = business(p.bizId);
      if (p.locId) location(b, p.locId);
      return checkCoupon(b, p.couponCode, p.locId, Number(p.subTotal));
    },
  },
  Order: {
    acceptPayment,
    getPastOrders: async (p, req) => {
      const user = await sessionUser(req);
      const mine = store.orders.filter((o) => o._user === user.objectId && o._biz === p.bizId).reverse();
      return mine.slice(0, p.limit).map(pub);
    },
    get: async (p, req) => pub(await userOrder(p, req)),
    markFavoriteOrder: async (p, req) => {
      const order = await userOrder(p, req);
      order.isFavorite = !!p.isFavorite;
      save();
      return { updatedAt: new Date().toISOString() };
    },
  },
  UserAccount: {
    createCustomer: async (p, req) => {
      let [user, cards] = await customerCards(p, req);
      const m = /^tok_(\w+)$/.exec(String(p.token || '')) || fail(141, 'Invalid card token.');
      if (!user.cus_id) {
        const cusId = 'cus_' + newId();
        const [ok, res] = await parse('PUT', '/users/' + user.objectId, { 'X-Parse-Master-Key': MASTER_KEY }, { cus_id: cusId });
        if (!ok) fail(res.code || 141, res.error || 'Could not create the customer.');
        cards = store.cards[cusId] = [];
      }
      const [brand, last4] = CARD_BRANDS[m[1].split('_')[0]] || ['Card', m[1].slice(-4)];
      cards.push({ id: 'card_' + newId(), brand, last4, expMonth: 12, expYear: new Date().getFullYear() + 3 });
      save();
      return cards;
    },
    findCustomerData: async (p, req) => (await customerCards(p, req))[1],
    deletePaymentMethod: async (p, req) => {
      const [, cards] = await customerCards(p, req);
      const i = cards.findIndex((c) => c.id === p.token);
      if (i < 0) fail(101, 'Card not found.');
      cards.splice(i, 1);
      save();
      return cards;
    },
  },
};

router.post('/:endpoint', async (req, res) => {
  const body = req.body || {}, fn = (FUNCTIONS[req.params.endpoint] || {})[body.functionName];
  try {
    if (!fn) fail(141, `Unknown function ${body.functionName} on /${req.params.endpoint}.`);
    res.json({ data: await fn(body.params || {}, body) });
  } catch (e) {
    if (!e.code) console.error(e);
    res.json({ error: { code: e.code || 141, message: e.message || String(e) } });
  }
});

module.exports = router;
